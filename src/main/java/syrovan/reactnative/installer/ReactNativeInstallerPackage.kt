/*
 * Registers the installer module with React Native. getModule builds a ReactNativeInstallerModule
 * only when asked for its exact NAME and returns null for any other name. The info provider
 * declares it as a lazily created TurboModule that does not override another module of the same
 * name.
 */
package syrovan.reactnative.installer

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeInstallerPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    if (name == ReactNativeInstallerModule.NAME) {
      return ReactNativeInstallerModule(reactContext)
    } else {
      return null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    moduleInfos[ReactNativeInstallerModule.NAME] = ReactModuleInfo(
      ReactNativeInstallerModule.NAME,
      ReactNativeInstallerModule.NAME,
      false,  // canOverrideExistingModule
      false,  // needsEagerInit
      false,  // isCxxModule
      true    // isTurboModule
    )
    moduleInfos
  }
}
