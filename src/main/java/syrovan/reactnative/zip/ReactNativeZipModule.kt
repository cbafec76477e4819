/*
 * Exposes gzip and zlib-wrapped deflate compression to JavaScript as methods that return their
 * results directly, without promises. Each exported method turns its JS input into a Kotlin
 * ByteArray through DataFormat and runs one of four stream helpers. It then converts the result
 * back into the shape it received: a number array stays an array, and a blob-data map stays a map.
 * A failure shows up to the caller as null instead of an exception, whether the blob cannot be
 * read or a stream throws IOException.
 */
package syrovan.reactnative.zip

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule

import syrovan.reactnative.blobdata.DataFormat

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.InflaterOutputStream

@ReactModule(name = ReactNativeZipModule.NAME)
class ReactNativeZipModule(reactContext: ReactApplicationContext) : NativeReactNativeZipSpec(reactContext) {
    override fun getName(): String {
        return NAME
    }

    /**
     * Every exported method builds a fresh DataFormat. The byte-array path uses the converted
     * bytes without a null check, whereas the blob-data paths return null when conversion fails.
     */
    override fun gzipByteArray(byteArray: ReadableArray): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertByteArrayToBytes(byteArray)
        val zippedByteArray = gzip(bytes) ?: return null
        return dataFormat.convertBytesToByteArray(zippedByteArray)
    }

    override fun ungzipByteArray(byteArray: ReadableArray): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertByteArrayToBytes(byteArray)
        val unzippedByteArray = ungzip(bytes) ?: return null
        return dataFormat.convertBytesToByteArray(unzippedByteArray)
    }

    override fun gzipBlobData(blobData: ReadableMap): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        // Returns null when the blob cannot be resolved to bytes, before any compression is
        // attempted.
        val bytes = dataFormat.convertBlobDataToBytes(blobData) ?: return null
        val zippedByteArray = gzip(bytes) ?: return null
        return dataFormat.convertBytesToBlobData(zippedByteArray)
    }

    override fun ungzipBlobData(blobData: ReadableMap): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertBlobDataToBytes(blobData) ?: return null
        val unzippedByteArray = ungzip(bytes) ?: return null
        return dataFormat.convertBytesToBlobData(unzippedByteArray)
    }

    override fun deflateByteArray(byteArray: ReadableArray): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertByteArrayToBytes(byteArray)
        val zippedByteArray = deflate(bytes) ?: return null
        return dataFormat.convertBytesToByteArray(zippedByteArray)
    }

    override fun inflateByteArray(byteArray: ReadableArray): WritableArray? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertByteArrayToBytes(byteArray)
        val unzippedByteArray = inflate(bytes) ?: return null
        return dataFormat.convertBytesToByteArray(unzippedByteArray)
    }

    override fun deflateBlobData(blobData: ReadableMap): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertBlobDataToBytes(blobData) ?: return null
        val zippedByteArray = deflate(bytes) ?: return null
        return dataFormat.convertBytesToBlobData(zippedByteArray)
    }

    override fun inflateBlobData(blobData: ReadableMap): WritableMap? {
        val dataFormat = DataFormat(reactApplicationContext)
        val bytes = dataFormat.convertBlobDataToBytes(blobData) ?: return null
        val unzippedByteArray = inflate(bytes) ?: return null
        return dataFormat.convertBytesToBlobData(unzippedByteArray)
    }

    /**
     * finish writes the gzip trailer into out before the buffer is read, because toByteArray is
     * taken while gzipOut is still open.
     */
    fun gzip(input: ByteArray): ByteArray? {
        try {
            ByteArrayOutputStream().use { out ->
                GZIPOutputStream(out).use { gzipOut ->
                    gzipOut.write(input)
                    gzipOut.finish()
                    // Returning from inside use still closes both streams afterwards. toByteArray
                    // returns a copy, so that later close does not affect the result.
                    return out.toByteArray()
                }
            }
        } catch (e: IOException) {
        }
        // Any IOException from the block above is swallowed, so callers only ever see null.
        return null
    }

    fun ungzip(compressed: ByteArray): ByteArray? {
        try {
            // The 1024 sets GZIPInputStream's internal buffer, not a limit on output size. The
            // constructor reads the header at once, so input that is not gzip throws ZipException,
            // an IOException, and the method returns null.
            ByteArrayInputStream(compressed).use { `in` ->
                GZIPInputStream(`in`, 1024).use { gzipIn ->
                    ByteArrayOutputStream().use { out ->
                        val buffer = ByteArray(1024)
                        var length: Int
                        // read returns -1 at end of stream. also stores the count first, so each
                        // chunk is copied at its true length, for example 1024 bytes and then a
                        // final 300.
                        while (gzipIn.read(buffer).also { length = it } != -1) {
                            out.write(buffer, 0, length)
                        }
                        return out.toByteArray()
                    }
                }
            }
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * A default Deflater writes the zlib wrapper, a header plus an Adler-32 checksum, so the
     * output pairs with inflate below rather than with raw-deflate decoders.
     */
    fun deflate(input: ByteArray): ByteArray? {
        try {
            ByteArrayOutputStream().use { out ->
                DeflaterOutputStream(out, Deflater()).use { deflaterOut ->
                    deflaterOut.write(input)
                    deflaterOut.finish()
                    return out.toByteArray()
                }
            }
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * Decompresses by pushing the input through an InflaterOutputStream. finish flushes the
     * remaining inflated bytes into out before it is read. Input without a valid zlib stream makes
     * write throw a ZipException, which results in null.
     */
    fun inflate(compressed: ByteArray): ByteArray? {
        try {
            ByteArrayOutputStream().use { out ->
                InflaterOutputStream(out).use { inflaterOut ->
                    inflaterOut.write(compressed)
                    inflaterOut.finish()
                    return out.toByteArray()
                }
            }
        } catch (e: IOException) {
        }
        return null
    }

    companion object {
        const val NAME = "ReactNativeZip"
    }
}
