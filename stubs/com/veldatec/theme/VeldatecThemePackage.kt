/*
 * Stand-in for the maker's theme package, which can't be had here: a plain ReactPackage with no
 * native modules and no views, so MainApplication can add it as it does the real one.
 */
package com.veldatec.theme

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VeldatecThemePackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = emptyList()

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
