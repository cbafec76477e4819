/*
 * Exposes Android file operations to JavaScript through NativeReactNativeFilesystemSpec. Paths
 * arrive as strings and are wrapped in java.io.File, and results go back either as return values
 * or through a Promise. The four read methods share readFile, which skips an optional offset and
 * reads an optional byte count, then pass the bytes to DataFormat or Base64. The three write
 * methods turn their input into bytes and share writeFile, and directory removal recurses through
 * removeDir. Failures are printed and come back as null returns or as rejections with the code
 * "Error"; no state is kept between calls beyond the application context.
 */
package syrovan.reactnative.filesystem

import android.system.ErrnoException
import android.system.Os
import android.util.Base64

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule

import syrovan.reactnative.blobdata.DataFormat

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

@ReactModule(name = ReactNativeFilesystemModule.NAME)
class ReactNativeFilesystemModule(reactContext: ReactApplicationContext) :
  NativeReactNativeFilesystemSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  /**
   * Opens the named file from the app's bundled assets, reads it fully and converts it with
   * DataFormat; a missing asset raises IOException and yields null rather than an error.
   */
  override fun readAssetAsBlobData(fileName: String): WritableMap? {
    try {
      val bytes = this.reactApplicationContext.assets.open(fileName).use { it.readBytes() }
      return DataFormat(this.reactApplicationContext).convertBytesToBlobData(bytes);
    } catch (e: IOException) {
      e.printStackTrace();
    }
    return null;
  }

  override fun getDocumentDirectoryPath(): String {
    return this.reactApplicationContext.filesDir.absolutePath
  }

  override fun getCacheDirectoryPath(): String {
    return this.reactApplicationContext.cacheDir.absolutePath
  }

  /**
   * Returns null both for a missing path and for any exception; "size" is added only for regular
   * files, so a directory's map has isFile false and no size key.
   */
  override fun stat(path: String): WritableMap? {
    try {
      val file = File(path);
      if (file.exists()) {
        val map = Arguments.createMap()
        map.putString("name", file.name)
        map.putString("path", file.absolutePath)
        map.putBoolean("isDirectory", file.isDirectory)
        map.putDouble("lastModified", file.lastModified().toDouble())
        if (file.isFile) {
          map.putBoolean("isFile", true)
          map.putDouble("size", file.length().toDouble())
        } else {
          map.putBoolean("isFile", false)
        }
        return map;
      }
    } catch (e: Exception) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The boolean from mkdirs is not checked, so the promise resolves whether or not anything was
   * created, including when the directory already existed.
   */
  override fun makeDirsAsync(path: String, promise: Promise) {
    try {
      val file = File(path);
      file.mkdirs()
      promise.resolve(null);
    } catch (e: Exception) {
      e.printStackTrace();
      promise.reject("Error", e.message)
    }
  }

  /**
   * A directory goes through the recursive removeDir and a single file through one delete; only a
   * missing path rejects before any deletion is tried.
   */
  override fun removeDirsAsync(path: String, promise: Promise) {
    try {
      val file = File(path);
      if (file.exists()) {
        if (file.isDirectory) {
          removeDir(path, file)
        } else {
          file.delete();
        }
        promise.resolve(null)
      } else {
        promise.reject("Error", "Path not exists")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * Each entry name is rebuilt against the given path and described with the same keys as stat; if
   * list() returns null (path missing or not a directory) the promise resolves with an empty
   * array.
   */
  override fun readDirAsync(path: String, promise: Promise) {
    try {
      val file = File(path)
      val array = Arguments.createArray()
      file.list()?.forEach {
        val child_file = File(path + File.separator + it)
        val map = Arguments.createMap()
        map.putString("name", child_file.name)
        map.putString("path", child_file.absolutePath)
        map.putBoolean("isDirectory", child_file.isDirectory)
        map.putDouble("lastModified", child_file.lastModified().toDouble())
        if (child_file.isFile) {
          map.putBoolean("isFile", true)
          map.putDouble("size", child_file.length().toDouble())
        } else {
          map.putBoolean("isFile", false)
        }
        array.pushMap(map);
      }
      promise.resolve(array)
    } catch (e: java.lang.Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * The destination is checked first so an existing file is never overwritten: moving a.txt to
   * b.txt when b.txt exists rejects with "Destination file exists" and leaves both files as they
   * were.
   */
  override fun moveFileAsync(src: String, dst: String, promise: Promise) {
    try {
      val src_file = File(src)
      if (src_file.exists()) {
        val dst_file = File(dst);
        if (dst_file.exists()) {
          promise.reject("Error", "Destination file exists")
        } else {
          if (src_file.renameTo(dst_file)) {
            promise.resolve(null);
          } else {
            promise.reject("Error", "Move failed")
          }
        }
      } else {
        promise.reject("Error", "Source file not exists")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * File.delete removes a directory only when it is empty, so a non-empty directory rejects with
   * "Delete failed".
   */
  override fun deleteFileAsync(path: String, promise: Promise) {
    try {
      val file = File(path);
      if (file.exists()) {
        if (file.delete()) {
          promise.resolve(null);
        } else {
          promise.reject("Error", "Delete failed")
        }
      } else {
        promise.reject("Error", "File not exists")
      }
    } catch (e: Exception) {
      e.printStackTrace();
      promise.reject("Error", e.message);
    }
  }

  /**
   * Creates newPath as a symbolic link that points at oldPath; errno failures, such as newPath
   * already existing, reject with the ErrnoException message.
   */
  override fun symlink(oldPath: String, newPath: String, promise: Promise) {
    try {
      Os.symlink(oldPath, newPath)
      promise.resolve(null);
    } catch (e: ErrnoException) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * Concatenates the sources in array order into dst and skips null array entries. Sources are
   * deleted only after the output stream is closed, so a failed read leaves every source in place.
   * Example: sources [a (3 bytes), b (5 bytes)] give an 8-byte dst with a's bytes first.
   */
  override fun mergeFilesAsync(
    sources: ReadableArray,
    dst: String,
    deleteSources: Boolean,
    promise: Promise
  ) {
    try {
      val dstFile = File(dst);
      if (!dstFile.exists()) {
        dstFile.createNewFile();
      }
      // Passing false opens dst for overwrite, so any earlier contents of dst are discarded.
      BufferedOutputStream(FileOutputStream(dstFile, false)).use { dstStream ->
        for (i in 0 until sources.size()) {
          sources.getString(i)?.let {
            val file = File(it)
            FileInputStream(file).use { inputStream -> inputStream.copyTo(dstStream) }
          }
        }
        dstStream.flush();
      }
      if (deleteSources) {
        for (i in 0 until sources.size()) {
          sources.getString(i)?.let {
            val file = File(it);
            file.delete();
          }
        }
      }
      promise.resolve(null);
    } catch (e: IOException) {
      e.printStackTrace()
      promise.reject("Error", e.message);
    }
  }

  /**
   * Returns null for a missing file or a read error; offset and bytes arrive as JavaScript numbers
   * (doubles) and are interpreted by readFile.
   */
  override fun readFileAsString(
    path: String,
    charset: String,
    offset: Double?,
    bytes: Double?
  ): String? {
    val file = File(path)
    try {
      if (file.exists()) {
        val byteArray = readFile(file, offset, bytes)
        return DataFormat(this.reactApplicationContext).convertBytesToString(byteArray, charset)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null;
  }

  override fun readFileAsBase64(path: String, offset: Double?, bytes: Double?): String? {
    val file = File(path)
    try {
      if (file.exists()) {
        val byteArray = readFile(file, offset, bytes)
        // Base64.DEFAULT wraps the encoded output into lines, so long results contain newline
        // characters.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null;
  }

  override fun readFileAsBlobData(path: String, offset: Double?, bytes: Double?): WritableMap? {
    val file = File(path)
    try {
      if (file.exists()) {
        val byteArray = readFile(file, offset, bytes)
        return DataFormat(this.reactApplicationContext).convertBytesToBlobData(byteArray)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null;
  }

  override fun readFileAsByteArray(
    path: String,
    offset: Double?,
    bytes: Double?
  ): WritableArray? {
    val file = File(path)
    try {
      if (file.exists()) {
        val byteArray = readFile(file, offset, bytes)
        return DataFormat(this.reactApplicationContext).convertBytesToByteArray(byteArray)
      }
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null;
  }

  override fun writeFileFromStringAsync(
    text: String,
    charset: String,
    filePath: String,
    append: Boolean,
    promise: Promise
  ) {
    val bytes = DataFormat(this.reactApplicationContext).convertStringToBytes(text, charset);
    writeFile(bytes, filePath, append, promise);
  }

  override fun writeFileFromByteArrayAsync(
    byteArray: ReadableArray,
    filePath: String,
    append: Boolean,
    promise: Promise
  ) {
    val bytes = DataFormat(this.reactApplicationContext).convertByteArrayToBytes(byteArray);
    writeFile(bytes, filePath, append, promise);
  }

  override fun writeFileFromBlobDataAsync(
    blobData: ReadableMap,
    filePath: String,
    append: Boolean,
    promise: Promise
  ) {
    // A null result rejects with "Blob data gone", and the target file is never opened.
    val bytes = DataFormat(this.reactApplicationContext).convertBlobDataToBytes(blobData)
    if (bytes != null) {
      writeFile(bytes, filePath, append, promise)
    } else {
      promise.reject("Error", "Blob data gone")
    }
  }

  /**
   * The authority is the package name plus ".fileprovider". It has to match a FileProvider
   * declared by the app whose paths cover the file, otherwise getUriForFile throws
   * IllegalArgumentException, which is not caught here.
   */
  override fun getContentUriForFile(path: String): String? {
    val file = File(path)
    if (file.exists()) {
      val uri = FileProvider.getUriForFile(
        this.reactApplicationContext,
        this.reactApplicationContext.packageName + ".fileprovider",
        file
      )
      return uri.toString();
    }
    return null;
  }

  /**
   * With append true the bytes go after the existing content, and with false they replace it;
   * createNewFile throws IOException when the parent directory is missing, which rejects the
   * promise.
   */
  fun writeFile(bytes: ByteArray, filePath: String, append: Boolean, promise: Promise) {
    try {
      val dstFile = File(filePath);
      if (!dstFile.exists()) {
        dstFile.createNewFile();
      }
      BufferedOutputStream(FileOutputStream(dstFile, append)).use { dstStream ->
        dstStream.write(bytes)
        dstStream.flush();
      }
      promise.resolve(null);
    } catch (e: IOException) {
      e.printStackTrace()
      promise.reject("Error", e.message);
    }
  }

  /**
   * Reads from offset up to what the stream reports as available, capped at bytes when bytes is
   * positive; a null or non-positive offset starts at 0, and a null or non-positive bytes reads
   * all of it. Example: a 100-byte file with offset 10 and bytes 50 gives size 90 and a 50-byte
   * array; bytes 200 is capped to 90, and bytes 50.7 truncates to 50. readFully throws
   * EOFException, an IOException, if fewer bytes arrive than the array holds.
   */
  fun readFile(file: File, offset: Double?, bytes: Double?): ByteArray {
    FileInputStream(file).use { inputStream ->
      offset?.let { if (it > 0) inputStream.skip(it.toLong()) }
      val size = inputStream.available()
      val byteArray = ByteArray(bytes?.takeIf { it > 0 }?.toInt()?.coerceAtMost(size) ?: size)
      DataInputStream(inputStream).readFully(byteArray)
      return byteArray
    }
  }

  /**
   * Deletes children depth first and then currentFile itself; path names the same entry as
   * currentFile and is used to build the child paths.
   */
  fun removeDir(
    path: String,
    currentFile: File
  ) {
    currentFile.list()?.forEach {
      if (it != "." && it != "..") {
        val child_path = path + File.separator + it
        // The directory test that follows compares canonical paths, so a linked directory resolves
        // elsewhere and takes the plain delete branch.
        val child_file = File(child_path);
        // a link to a directory is deleted as a link, not followed
        if (child_file.isDirectory && child_file.canonicalFile == File(currentFile.canonicalFile, it)) {
          removeDir(child_path, child_file)
        } else {
          child_file.delete();
        }
      }
    }
    currentFile.delete();
  }

  /**
   * NAME is the name JavaScript uses to look up the module and the key the package class matches
   * on.
   */
  companion object {
    const val NAME = "ReactNativeFilesystem"
  }
}
