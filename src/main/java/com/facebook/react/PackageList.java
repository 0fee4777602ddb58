package com.facebook.react;

import android.app.Application;
import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;

/**
 * What React Native's Gradle plugin generates for the app's autolinked packages. No library is
 * autolinked here, so the list holds React Native's own MainReactPackage.
 */
public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        packages.add(new MainReactPackage(null));
        return packages;
    }
}
