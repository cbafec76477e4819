/*
 * Plugs the restart module into React Native: getModule returns a new ReactNativeRestartModule
 * when asked for its NAME and null otherwise. The info provider lists that one name with eager
 * initialization off, so the module is not created at startup.
 */
package syrovan.reactnative.restart

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeRestartPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? =
    if (name == ReactNativeRestartModule.NAME) {
      ReactNativeRestartModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      ReactNativeRestartModule.NAME to
        ReactModuleInfo(
          ReactNativeRestartModule.NAME,
          ReactNativeRestartModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true
        )
    )
  }
}
