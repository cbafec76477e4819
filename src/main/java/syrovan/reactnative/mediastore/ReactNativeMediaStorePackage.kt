/*
 * Registers the media store module with React Native. getModule builds a
 * ReactNativeMediaStoreModule only when asked for its exact NAME and returns null for any other
 * name. The info provider declares it as a lazily created TurboModule that does not override
 * another module registered under the same name.
 */
package syrovan.reactnative.mediastore

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeMediaStorePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    if (name == ReactNativeMediaStoreModule.NAME) {
      return ReactNativeMediaStoreModule(reactContext)
    } else {
      return null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    moduleInfos[ReactNativeMediaStoreModule.NAME] = ReactModuleInfo(
      ReactNativeMediaStoreModule.NAME,
      ReactNativeMediaStoreModule.NAME,
      false,  // canOverrideExistingModule
      false,  // needsEagerInit
      false,  // isCxxModule
      true    // isTurboModule
    )
    moduleInfos
  }
}
