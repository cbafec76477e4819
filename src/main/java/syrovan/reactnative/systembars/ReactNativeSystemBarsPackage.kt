/*
 * Registers one native module with React Native under the name "ReactNativeSystemBars". getModule
 * builds the module on request, and the info provider advertises it up front. The string must
 * match in every place it appears, because React Native asks getModule for exactly the name it
 * finds in the info map.
 */
package syrovan.reactnative.systembars

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeSystemBarsPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // Any other name yields null, which tells React Native this package does not supply that
        // module.
        return when (name) {
            "ReactNativeSystemBars" -> ReactNativeSystemBarsModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // The map key and the first two ReactModuleInfo arguments are the same string. The
            // flags mark the module as a TurboModule that is created lazily and cannot replace an
            // existing one.
            hashMapOf(
                "ReactNativeSystemBars" to ReactModuleInfo(
                    "ReactNativeSystemBars",
                    "ReactNativeSystemBars",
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
