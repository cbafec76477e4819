/*
 * Registers the shortcut module with React Native. getModule creates a ReactNativeShortcutModule
 * only for its NAME, and the info provider describes that single module under the same NAME.
 */
package syrovan.reactnative.shortcut

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeShortcutPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == ReactNativeShortcutModule.NAME) {
      ReactNativeShortcutModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    // The last argument marks the module as a TurboModule; the name serves as both module name and
    // class name.
    moduleInfos[ReactNativeShortcutModule.NAME] = ReactModuleInfo(
      ReactNativeShortcutModule.NAME,
      ReactNativeShortcutModule.NAME,
      false,
      false,
      false,
      true
    )
    moduleInfos
  }
}
