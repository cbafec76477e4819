/*
 * Exposes DataFormat's conversions to JavaScript as a TurboModule, and each method pairs one
 * to-bytes step with one from-bytes step. Each call builds its own DataFormat over the module's
 * context, so calls share no state. Methods that read or create blobs return null when BlobModule
 * is missing or cannot resolve the data. The conversions between byte arrays and strings always
 * return a value, or throw on a bad charset name.
 */
package syrovan.reactnative.blobdata

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReactNativeBlobDataModule.NAME)
class ReactNativeBlobDataModule(reactContext: ReactApplicationContext) :
    NativeReactNativeBlobDataSpec(reactContext) {

    override fun getName(): String {
        return NAME
    }

    /**
     * For example, a blob holding bytes 0x41 0xFF comes back as [65, 255].
     */
    override fun convertBlobDataToByteArray(blobData: ReadableMap): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        return dataFormat.convertBlobDataToBytes(blobData)?.let { dataFormat.convertBytesToByteArray(it) }
    }

    /**
     * The new blob stays stored until releaseBlobData is called with the returned map.
     */
    override fun convertByteArrayToBlobData(byteArray: ReadableArray): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        return dataFormat.convertByteArrayToBytes(byteArray).let { dataFormat.convertBytesToBlobData(it) }
    }

    /**
     * For example, with charset UTF-8, bytes 0x68 0x69 decode to "hi".
     */
    override fun convertBlobDataToString(blobData: ReadableMap, charset: String): String? {
        val dataFormat = DataFormat(reactApplicationContext)
        return dataFormat.convertBlobDataToBytes(blobData)?.let { dataFormat.convertBytesToString(it, charset) }
    }

    /**
     * The text is encoded first, and the resulting bytes go into a new blob that the caller must
     * later release.
     */
    override fun convertStringToBlobData(text: String, charset: String): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        return dataFormat.convertStringToBytes(text, charset).let { dataFormat.convertBytesToBlobData(it) }
    }

    /**
     * No blob is involved, so the only failure here is an invalid charset name, which throws
     * instead of returning null.
     */
    override fun convertByteArrayToString(byteArray: ReadableArray, charset: String): String {
        val dataFormat = DataFormat(reactApplicationContext)
        return dataFormat.convertByteArrayToBytes(byteArray).let { dataFormat.convertBytesToString(it, charset) }
    }

    override fun convertStringToByteArray(text: String, charset: String): WritableArray {
        val dataFormat = DataFormat(reactApplicationContext)
        return dataFormat.convertStringToBytes(text, charset).let { dataFormat.convertBytesToByteArray(it) }
    }

    /**
     * Only the blobId is read, so offset and size in the map have no effect on what is freed.
     */
    override fun releaseBlobData(blobData: ReadableMap) {
        DataFormat(reactApplicationContext).releaseBlobData(blobData)
    }

    companion object {
        /**
         * This name must match the one the package registers and the one JavaScript looks up.
         */
        const val NAME = "ReactNativeBlobData"
    }
}
