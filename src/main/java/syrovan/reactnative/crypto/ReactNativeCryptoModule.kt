/*
 * Encrypts and decrypts data with javax.crypto for JavaScript callers, taking either a byte array
 * or a blob descriptor and returning the result in the same shape. Each public method converts its
 * input to bytes through DataFormat, then passes them to encryptOrDecrypt with the key, an
 * optional IV and a transformation string. It then converts the output back. Failures inside
 * encryptOrDecrypt, and blobs that cannot be resolved, become null instead of an exception
 * reaching JavaScript.
 */
package syrovan.reactnative.crypto

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import syrovan.reactnative.blobdata.DataFormat
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@ReactModule(name = ReactNativeCryptoModule.NAME)
class ReactNativeCryptoModule(reactContext: ReactApplicationContext) :
    NativeReactNativeCryptoSpec(reactContext) {

    override fun getName(): String {
        return NAME
    }

    /**
     * mode is a full Cipher transformation such as AES/CBC/PKCS5Padding; with that mode, 16 bytes
     * of plaintext encrypt to 32 bytes, because padding adds a whole block.
     */
    override fun encryptByteArray(byteArray: ReadableArray, key: ReadableArray, iv: ReadableArray?, mode: String): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertByteArrayToBytes(byteArray)
        return encryptOrDecrypt(bytes, key, iv, mode, true)?.let { dataFormat.convertBytesToByteArray(it) }
    }

    override fun decryptByteArray(byteArray: ReadableArray, key: ReadableArray, iv: ReadableArray?, mode: String): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertByteArrayToBytes(byteArray)
        return encryptOrDecrypt(bytes, key, iv, mode, false)?.let { dataFormat.convertBytesToByteArray(it) }
    }

    override fun encryptBlobData(blobData: ReadableMap, key: ReadableArray, iv: ReadableArray?, mode: String): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        // An unresolved blob returns null before any cipher work, and the input blob is never
        // released here, so the caller still owns it.
        val bytes = dataFormat.convertBlobDataToBytes(blobData) ?: return null
        // The result is stored as a new blob with the default octet-stream type, which the caller
        // must release.
        return encryptOrDecrypt(bytes, key, iv, mode, true)?.let { dataFormat.convertBytesToBlobData(it) }
    }

    override fun decryptBlobData(blobData: ReadableMap, key: ReadableArray, iv: ReadableArray?, mode: String): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertBlobDataToBytes(blobData) ?: return null
        return encryptOrDecrypt(bytes, key, iv, mode, false)?.let { dataFormat.convertBytesToBlobData(it) }
    }

    fun encryptOrDecrypt(input: ByteArray, key: ReadableArray, iv: ReadableArray?, mode: String, isEncrypt: Boolean): ByteArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        return try {
            // The key bytes are used as given for AES, so a length other than 16, 24 or 32 makes
            // init throw, and the method returns null.
            val secretKey = SecretKeySpec(dataFormat.convertByteArrayToBytes(key), "AES")
            val cipher = Cipher.getInstance(mode)
            // Without an IV, only modes that need none, such as ECB, get past the check below.
            if (iv == null) {
                cipher.init(if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, secretKey)
                // a mode that needs an IV would make a random one that the caller never gets back
                if (cipher.iv != null) return null
            } else {
                // In AES-CBC the IV must be 16 bytes, and decryption must be given the same IV
                // that was used to encrypt.
                val ivParameterSpec = IvParameterSpec(dataFormat.convertByteArrayToBytes(iv))
                cipher.init(if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
            }
            // All of the input is processed in one call, and a wrong key or IV on decryption often
            // shows up here as a padding error.
            cipher.doFinal(input)
        } catch (e: Exception) {
            // Every exception becomes null, so callers cannot tell whether the mode, key, IV or
            // data caused the failure.
            null
        }
    }

    companion object {
        /**
         * This must match the name that ReactNativeCryptoPackage registers.
         */
        const val NAME = "ReactNativeCrypto"
    }
}
