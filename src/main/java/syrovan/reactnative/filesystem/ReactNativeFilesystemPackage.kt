/*
 * Registers the filesystem module with React Native. getModule builds a new module only for the
 * matching name, and the info provider lists it under that same name as a TurboModule that is not
 * eagerly initialized and cannot replace an existing module.
 */
package syrovan.reactnative.filesystem

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

class ReactNativeFilesystemPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == ReactNativeFilesystemModule.NAME) {
      ReactNativeFilesystemModule(reactContext)
    } else {
      // Any other name returns null, so the host can look for it in other packages.
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      moduleInfos[ReactNativeFilesystemModule.NAME] = ReactModuleInfo(
        ReactNativeFilesystemModule.NAME,
        ReactNativeFilesystemModule.NAME,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        false,  // isCxxModule
        true // isTurboModule
      )
      moduleInfos
    }
  }
}
