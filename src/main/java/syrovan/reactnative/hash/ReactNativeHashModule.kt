/*
 * Computes message digests for JavaScript callers. Text, a byte array or blob data is turned into
 * bytes through DataFormat, hashed with a MessageDigest chosen by its algorithm name, and the hash
 * is handed back through DataFormat as a JS array. Each entry point builds its own DataFormat from
 * the react context and passes a null from digest straight back to JS. digestBlobData also returns
 * null when DataFormat yields no bytes for the blob.
 */
package syrovan.reactnative.hash

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule

import syrovan.reactnative.blobdata.DataFormat

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

@ReactModule(name = ReactNativeHashModule.NAME)
class ReactNativeHashModule(reactContext: ReactApplicationContext) :
  NativeReactNativeHashSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  // returns null when the algorithm is not available
  fun digest(algorithm: String, bytes: ByteArray): ByteArray? {
    //SHA-256, SHA-384, SHA-512
    try {
      // getInstance gives a new digest object on each call, so separate calls never share digest
      // state.
      val messageDigest = MessageDigest.getInstance(algorithm)
      // 计算哈希
      messageDigest.reset()
      messageDigest.update(bytes)
      // digest() finalizes the hash, and its length depends on the algorithm: for example 32 bytes
      // for SHA-256 and 64 bytes for SHA-512.
      return messageDigest.digest()
    } catch (e: NoSuchAlgorithmException) {
      return null
    }
  }

  override fun digestString(algorithm: String, text: String, charset: String): WritableArray? {
    val dataFormat = DataFormat(reactApplicationContext)
    val bytes = dataFormat.convertStringToBytes(text, charset)
    val hash = digest(algorithm, bytes)
    if (hash != null) {
      return dataFormat.convertBytesToByteArray(hash)
    }
    return null
  }

  override fun digestByteArray(algorithm: String, byteArray: ReadableArray): WritableArray? {
    val dataFormat = DataFormat(reactApplicationContext)
    val bytes = dataFormat.convertByteArrayToBytes(byteArray)
    val hash = digest(algorithm, bytes)
    if (hash != null) {
      return dataFormat.convertBytesToByteArray(hash)
    }
    return null
  }

  override fun digestBlobData(algorithm: String, blobData: ReadableMap): WritableArray? {
    val dataFormat = DataFormat(reactApplicationContext)
    val bytes = dataFormat.convertBlobDataToBytes(blobData)
    if (bytes != null) {
      val hash = digest(algorithm, bytes)
      if (hash != null) {
        return dataFormat.convertBytesToByteArray(hash)
      }
    }
    return null
  }

  companion object {
    /**
     * The annotation, getName and the package registration all use this name, so a change here
     * applies to all three.
     */
    const val NAME = "ReactNativeHash"
  }
}
