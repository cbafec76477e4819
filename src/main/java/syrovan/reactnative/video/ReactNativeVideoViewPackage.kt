/*
 * Contributes no native modules and exactly one view manager, ReactNativeVideoViewManager. The
 * video view becomes usable once this package is added to the app's package list.
 */
package syrovan.reactnative.video

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class ReactNativeVideoViewPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        val viewManagers: MutableList<ViewManager<*, *>> = ArrayList()
        viewManagers.add(ReactNativeVideoViewManager())
        return viewManagers
    }
}
