/*
 * Registers ReactNativeHashModule with React Native. getModule builds the module only when asked
 * for its NAME and returns null for any other name. The info provider describes the module under
 * that same name as a lazily created TurboModule that cannot replace an existing module registered
 * under that name.
 */
package syrovan.reactnative.hash

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeHashPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == ReactNativeHashModule.NAME) {
      ReactNativeHashModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      moduleInfos[ReactNativeHashModule.NAME] = ReactModuleInfo(
        ReactNativeHashModule.NAME,
        ReactNativeHashModule.NAME,
        canOverrideExistingModule = false,
        needsEagerInit = false,
        isCxxModule = false,
        isTurboModule = true
      )
      moduleInfos
    }
  }
}
