/*
 * Registers the module with React Native. getModule builds a ReactNativeInfosModule only when
 * asked for its NAME and returns null for any other name. The info provider declares the module as
 * a TurboModule under that same name.
 */
package syrovan.reactnative.infos

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeInfosPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == ReactNativeInfosModule.NAME) {
      ReactNativeInfosModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    // Because needsEagerInit is false, the module is created only on its first request, not at
    // startup.
    return ReactModuleInfoProvider {
      hashMapOf(ReactNativeInfosModule.NAME to ReactModuleInfo(
        ReactNativeInfosModule.NAME,  // name
        ReactNativeInfosModule.NAME,  // className
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        false,  // isCxxModule
        true // isTurboModule
      ))
    }
  }
}
