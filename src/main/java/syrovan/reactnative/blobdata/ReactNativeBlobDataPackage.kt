/*
 * Registers the blob-data module with React Native. The info provider advertises one lazily
 * created TurboModule under ReactNativeBlobDataModule.NAME, and getModule builds it when that name
 * is requested.
 */
package syrovan.reactnative.blobdata

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeBlobDataPackage : BaseReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // Any other name returns null, so the lookup can fall through to other packages.
        return when (name) {
            ReactNativeBlobDataModule.NAME -> ReactNativeBlobDataModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val moduleInfos =
                HashMap<String, ReactModuleInfo>()
            val name = ReactNativeBlobDataModule.NAME
            // The same name fills both the name and class-name fields, so it must equal the key
            // that getModule matches on.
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
