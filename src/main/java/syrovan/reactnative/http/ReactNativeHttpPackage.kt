/*
 * Hooks ReactNativeHttpModule into React Native. A new instance is created only when the requested
 * name equals ReactNativeHttpModule.NAME, and any other name gets null. The provider lists that
 * single module as a TurboModule, not created eagerly, not a C++ module, and not allowed to
 * override a module of the same name.
 */
package syrovan.reactnative.http

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeHttpPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == ReactNativeHttpModule.NAME) {
      ReactNativeHttpModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      moduleInfos[ReactNativeHttpModule.NAME] = ReactModuleInfo(
        ReactNativeHttpModule.NAME,
        ReactNativeHttpModule.NAME,
        canOverrideExistingModule = false,
        needsEagerInit = false,
        isCxxModule = false,
        isTurboModule = true
      )
      moduleInfos
    }
  }
}
