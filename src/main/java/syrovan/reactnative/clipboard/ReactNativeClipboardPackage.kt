/*
 * Registers the clipboard module with React Native as one lazily created TurboModule. It is keyed
 * by ReactNativeClipboardModule.NAME, which must match both the info entry and the name that
 * getModule matches on.
 */
package syrovan.reactnative.clipboard

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeClipboardPackage : BaseReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // Names other than the clipboard module's return null, so another package can answer for
        // them.
        return when (name) {
            ReactNativeClipboardModule.NAME -> ReactNativeClipboardModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val moduleInfos =
                HashMap<String, ReactModuleInfo>()
            val name = ReactNativeClipboardModule.NAME
            // A new map is built on each provider call, and its single entry uses the module name
            // for both the name and class-name fields.
            moduleInfos[name] = ReactModuleInfo(
                name,
                name,
                false,  // canOverrideExistingModule
                false,  // needsEagerInit
                false,  // isCxxModule
                true // isTurboModule
            )
            moduleInfos
        }
    }

}
