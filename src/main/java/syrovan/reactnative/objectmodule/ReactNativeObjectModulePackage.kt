/*
 * Plugs the object module into React Native by building it only for its own NAME and returning
 * null for any other name. The info provider lists that single name with eager initialization on.
 */
package syrovan.reactnative.objectmodule

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeObjectModulePackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? =
    if (name == ReactNativeObjectModuleModule.NAME) {
      // Creates a new instance on each call, and the stored map lives in that instance, so keys
      // resolve only through the instance that stored them.
      ReactNativeObjectModuleModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      ReactNativeObjectModuleModule.NAME to
        ReactModuleInfo(
          ReactNativeObjectModuleModule.NAME,
          ReactNativeObjectModuleModule.NAME,
          false, // canOverrideExistingModule
          true, // needsEagerInit
          false, // isCxxModule
          true
        )
    )
  }
}
