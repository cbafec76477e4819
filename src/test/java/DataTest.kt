/*
 * Tests the hash, crypto, zip and object modules with bytes passed as JS passes them: as arrays of
 * numbers or as blob-data maps that the blob module creates, reads and releases. The top-level
 * helpers convert between those number arrays and Kotlin ints and strings, and the one blob module
 * is shared to build inputs and read outputs. Each bad input (unknown algorithm, wrong key length,
 * partial cipher block, non-compressed data, released handle or id) is checked to come back as
 * null.
 */
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syrovan.reactnative.blobdata.ReactNativeBlobDataModule
import syrovan.reactnative.crypto.ReactNativeCryptoModule
import syrovan.reactnative.hash.ReactNativeHashModule
import syrovan.reactnative.objectmodule.ReactNativeObjectModuleModule
import syrovan.reactnative.zip.ReactNativeZipModule

/**
 * Bridge numbers may come back as Double, so each element is read as Number and narrowed to Int.
 */
fun ints(array: ReadableArray?): List<Int> = array!!.toArrayList().map { (it as Number).toInt() }
fun jsBytes(vararg values: Int): ReadableArray = JavaOnlyArray.from(values.toList())
/**
 * Masking with 0xFF turns signed bytes into 0..255, so "é" in UTF-8, bytes -61 and -87, becomes
 * 195 and 169.
 */
fun jsBytes(text: String): ReadableArray = jsBytes(*text.toByteArray().map { it.toInt() and 0xFF }.toIntArray())

@RunWith(RobolectricTestRunner::class)
class DataTest {
  private val host = host()
  private val blobs: ReactNativeBlobDataModule = host.module("ReactNativeBlobData")
  private val abcSha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"

  // Two lowercase hex digits per byte, so 32 digest bytes give 64 characters.
  private fun hex(array: ReadableArray?) = ints(array).joinToString("") { "%02x".format(it) }

  @Test
  fun hashDigestsStringBytesAndBlob() {
    val hash: ReactNativeHashModule = host.module("ReactNativeHash")
    // The string, number-array and blob routes all hash the same three bytes, so each must give
    // the same digest.
    assertEquals(abcSha256, hex(hash.digestString("SHA-256", "abc", "utf-8")))
    assertEquals(abcSha256, hex(hash.digestByteArray("SHA-256", jsBytes("abc"))))
    assertEquals(abcSha256, hex(hash.digestBlobData("SHA-256", blobs.convertStringToBlobData("abc", "utf-8")!!)))
    assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(hash.digestString("MD5", "abc", "utf-8")))
    // An unknown algorithm name yields null from both entry points.
    assertNull(hash.digestString("NO-SUCH", "abc", "utf-8"))
    assertNull(hash.digestByteArray("NO-SUCH", jsBytes("abc")))
  }

  @Test
  fun blobDataConversionsAndRelease() {
    // UTF-16LE spends two bytes per character, so four characters give size 8, and ž (U+017E)
    // starts the bytes as 0x7E, 0x01.
    val blob = blobs.convertStringToBlobData("žluť", "UTF-16LE")!!
    assertEquals(8, blob.getInt("size"))
    assertEquals("žluť", blobs.convertBlobDataToString(blob, "UTF-16LE"))
    assertEquals(listOf(0x7E, 0x01), ints(blobs.convertBlobDataToByteArray(blob)).take(2))
    assertEquals("hi", blobs.convertBlobDataToString(blobs.convertByteArrayToBlobData(jsBytes(104, 105))!!, "utf-8"))
    assertEquals(listOf(0xE9), ints(blobs.convertStringToByteArray("é", "ISO-8859-1")))
    assertEquals("é", blobs.convertByteArrayToString(jsBytes(0xC3, 0xA9), "utf-8"))
    // After release the handle resolves to no bytes, so conversion returns null.
    blobs.releaseBlobData(blob)
    assertNull(blobs.convertBlobDataToByteArray(blob))
  }

  @Test
  fun cryptoRoundTripsWithAndWithoutIv() {
    val crypto: ReactNativeCryptoModule = host.module("ReactNativeCrypto")
    // A 16-byte key, bytes 0 to 15, is AES-128; the IV runs 15 down to 0.
    val key = jsBytes(*IntArray(16) { it })
    val iv = jsBytes(*IntArray(16) { 15 - it })
    val cbc = "AES/CBC/PKCS5Padding"
    val encrypted = crypto.encryptByteArray(jsBytes("secret"), key, iv, cbc)!!
    // PKCS5 padding fills the 6-byte plaintext out to one 16-byte block.
    assertEquals(16, encrypted.size())
    assertEquals("secret", String(ints(crypto.decryptByteArray(encrypted, key, iv, cbc)).map { it.toByte() }.toByteArray()))
    val ecb = crypto.encryptByteArray(jsBytes("secret"), key, null, "AES/ECB/PKCS5Padding")!!
    assertNotEquals(ints(encrypted), ints(ecb))
    assertEquals(ints(jsBytes("secret")), ints(crypto.decryptByteArray(ecb, key, null, "AES/ECB/PKCS5Padding")))
    val blob = crypto.encryptBlobData(blobs.convertStringToBlobData("blob", "utf-8")!!, key, iv, cbc)!!
    assertEquals("blob", blobs.convertBlobDataToString(crypto.decryptBlobData(blob, key, iv, cbc)!!, "utf-8"))
    // A 3-byte key is no valid AES length, so encryption yields null.
    assertNull(crypto.encryptByteArray(jsBytes("secret"), jsBytes(1, 2, 3), null, "AES/ECB/PKCS5Padding"))
    // The input is 20 bytes, not a whole number of 16-byte blocks, so decryption fails and yields
    // null.
    assertNull(crypto.decryptByteArray(jsBytes("not a multiple of 16"), key, iv, cbc))
    // without an IV, CBC would make a random one that is never returned: nothing could decrypt the result
    assertNull(crypto.encryptByteArray(jsBytes("secret"), key, null, cbc))
  }

  @Test
  fun zipRoundTripsAndRejectsNonGzip() {
    val zip: ReactNativeZipModule = host.module("ReactNativeZip")
    val text = jsBytes("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa")
    val gzipped = zip.gzipByteArray(text)!!
    // Gzip output always opens with the magic bytes 0x1F 0x8B.
    assertEquals(listOf(0x1F, 0x8B), ints(gzipped).take(2))
    assertEquals(ints(text), ints(zip.ungzipByteArray(gzipped)))
    assertEquals(ints(text), ints(zip.inflateByteArray(zip.deflateByteArray(text)!!)))
    val blob = blobs.convertByteArrayToBlobData(text)!!
    assertEquals(ints(text), ints(blobs.convertBlobDataToByteArray(zip.ungzipBlobData(zip.gzipBlobData(blob)!!)!!)))
    assertEquals(ints(text), ints(blobs.convertBlobDataToByteArray(zip.inflateBlobData(zip.deflateBlobData(blob)!!)!!)))
    // Plain text is neither gzip nor zlib data, so both decoders yield null.
    assertNull(zip.ungzipByteArray(text))
    assertNull(zip.inflateByteArray(text))
  }

  @Test
  fun objectResolvesUntilReleased() {
    val objects: ReactNativeObjectModuleModule = host.module("ReactNativeObjectModule")
    val value = Any()
    // Each store call hands out a new id, even for the same object, and release drops only the id
    // it is given.
    val id = objects.store(value)
    assertSame(value, objects.resolve(id))
    assertNotEquals(id, objects.store(value))
    objects.release(id)
    assertNull(objects.resolve(id))
  }
}
