/*
 * Makes ReactNativeHttpServerModule available to React Native. getModule constructs a new module
 * only for the name ReactNativeHttpServer and answers null otherwise. The module info provider
 * lists that one module as a TurboModule that is created lazily, is not a C++ module, and cannot
 * override another module registered under the same name.
 */
package syrovan.reactnative.httpserver

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeHttpServerPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == ReactNativeHttpServerModule.NAME) {
      ReactNativeHttpServerModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      moduleInfos[ReactNativeHttpServerModule.NAME] = ReactModuleInfo(
        ReactNativeHttpServerModule.NAME,
        ReactNativeHttpServerModule.NAME,
        canOverrideExistingModule = false,
        needsEagerInit = false,
        isCxxModule = false,
        isTurboModule = true
      )
      moduleInfos
    }
  }
}
