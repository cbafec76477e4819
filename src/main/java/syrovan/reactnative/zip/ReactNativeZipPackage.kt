/*
 * Provides ReactNativeZipModule to React Native under its NAME constant. It answers on demand in
 * getModule and also appears in the module info map, flagged as a lazily created TurboModule.
 */
package syrovan.reactnative.zip

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeZipPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return when (name) {
            // Any other name returns null, meaning this package does not supply it.
            ReactNativeZipModule.NAME -> ReactNativeZipModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // The shared constant is used as key, module name and class name, so all three stay in
            // step if it changes.
            hashMapOf(
                ReactNativeZipModule.NAME to ReactModuleInfo(
                    ReactNativeZipModule.NAME,
                    ReactNativeZipModule.NAME,
                    // canOverrideExistingModule, needsEagerInit, isCxxModule, isTurboModule
                    false,
                    false,
                    false,
                    true
                ),
            )
        }
    }
}
