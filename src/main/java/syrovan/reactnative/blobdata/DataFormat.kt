/*
 * Converts binary data between three shapes used over the React Native bridge: strings in a named
 * charset, JavaScript arrays of byte numbers, and blob descriptor maps held by BlobModule. Every
 * conversion passes through a plain ByteArray, so callers chain one to-bytes method with one
 * from-bytes method. The blob methods look up BlobModule from the held context on each call, and
 * return null or do nothing when it is absent.
 */
package syrovan.reactnative.blobdata

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.blob.BlobModule
import java.nio.charset.Charset

class DataFormat(val reactContext: ReactApplicationContext) {

    /**
     * Charset.forName throws for an unknown or illegal charset name, and malformed input bytes are
     * replaced rather than causing a failure.
     */
    fun convertBytesToString(bytes: ByteArray, charset: String): String {
        return String(bytes, Charset.forName(charset))
    }

    fun convertStringToBytes(text: String, charset: String): ByteArray {
        return text.toByteArray(Charset.forName(charset))
    }

    /**
     * Asks BlobModule for the byte range that the map's blobId, offset and size describe.
     */
    fun convertBlobDataToBytes(blobData: ReadableMap): ByteArray? {
        val blobModule = reactContext.getNativeModule(BlobModule::class.java)
        return blobModule?.resolve(
            blobData.getString("blobId"),
            blobData.getInt("offset"),
            blobData.getInt("size")
        )
    }

    /**
     * The bytes are stored under a new blobId, and the map covers them whole, from offset 0 for
     * bytes.size.
     */
    fun convertBytesToBlobData(bytes: ByteArray, mimeType: String = "application/octet-stream"): WritableMap? {
        val blobModule = reactContext.getNativeModule(BlobModule::class.java) ?: return null
        val blob = Arguments.createMap()
        blob.putString("blobId", blobModule.store(bytes))
        blob.putInt("offset", 0)
        blob.putInt("size", bytes.size)
        blob.putString("type", mimeType)
        blob.putDouble("lastModified", System.currentTimeMillis().toDouble())
        return blob
    }

    /**
     * toByte keeps only the low 8 bits of each Int, so 255 and -1 both become byte -1, and 256
     * becomes 0.
     */
    fun convertByteArrayToBytes(byteArray: ReadableArray): ByteArray {
        val bytes = ByteArray(byteArray.size())
        for (i in bytes.indices) bytes[i] = byteArray.getInt(i).toByte()
        return bytes
    }

    fun convertBytesToByteArray(bytes: ByteArray): WritableArray {
        val byteArray = Arguments.createArray()
        // Masking with 0xFF maps signed bytes onto 0..255, so byte -1 becomes 255, which undoes
        // convertByteArrayToBytes for values in that range.
        bytes.forEach { byteArray.pushInt(it.toInt() and 0xFF) }
        return byteArray
    }

    /**
     * A null blobId or a missing BlobModule makes this do nothing.
     */
    fun releaseBlobData(blobData: ReadableMap) {
        blobData.getString("blobId")?.let { blobId ->
            reactContext.getNativeModule(BlobModule::class.java)?.release(blobId)
        }
    }

}
