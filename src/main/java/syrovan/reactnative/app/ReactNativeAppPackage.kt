/*
 * Registers ReactNativeAppModule with React Native. getModule creates a new module instance only
 * when asked for NAME and returns null for any other name.
 */
package syrovan.reactnative.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class ReactNativeAppPackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      (if (name == ReactNativeAppModule.NAME) {
        ReactNativeAppModule(reactContext)
      } else {
        null
      })

  /**
   * Lists the module without creating it. The map has exactly one entry, describing a TurboModule
   * that is not eagerly initialised and cannot override an existing module of the same name.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    moduleInfos[ReactNativeAppModule.NAME] =
        ReactModuleInfo(
            ReactNativeAppModule.NAME,
            ReactNativeAppModule.NAME,
            false, // canOverrideExistingModule
            false, // needsEagerInit
            false, // isCxxModule
            true, // isTurboModule
        )
    moduleInfos
  }
}
