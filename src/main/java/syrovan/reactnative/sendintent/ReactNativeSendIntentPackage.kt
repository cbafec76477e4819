/*
 * Plugs the send-intent module into React Native. getModule builds a ReactNativeSendIntentModule
 * only when asked for its own NAME, and returns null for any other name so that other packages can
 * answer instead. The provider lists that one name without eager initialization.
 */
package syrovan.reactnative.sendintent

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeSendIntentPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
  ): NativeModule? =
    if (name == ReactNativeSendIntentModule.NAME) {
      ReactNativeSendIntentModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      ReactNativeSendIntentModule.NAME to
        ReactModuleInfo(
          ReactNativeSendIntentModule.NAME,
          ReactNativeSendIntentModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true
        )
    )
  }
}
