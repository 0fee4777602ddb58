/*
 * Builds the React host from the autolinked packages plus QSharePackage and VeldatecThemePackage.
 * At process start it loads React Native first and then initializes Engine.
 */
package co.veldatec.qshare

import android.app.Application
import co.veldatec.qshare.bridge.QSharePackage
import co.veldatec.qshare.core.Engine
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.veldatec.theme.VeldatecThemePackage

class MainApplication : Application(), ReactApplication {

    /**
     * Because of lazy, the package list is assembled only once, on first access of reactHost.
     */
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages
        packages.add(QSharePackage())
        packages.add(VeldatecThemePackage())
        DefaultReactHost.getDefaultReactHost(applicationContext, packages)
    }

    override fun onCreate() {
        super.onCreate()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
        Engine.init(this)
    }
}
