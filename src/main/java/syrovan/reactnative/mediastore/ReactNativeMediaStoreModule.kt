/*
 * Gives JavaScript file copying, MediaStore inserts, queries and deletes, video thumbnails and zip
 * archiving through a TurboModule. Methods that take a promise resolve it with null or a result
 * array, and reject it with code "Error" and a message on failure. Every copy uses the same stream
 * loop with a 1 MiB buffer, writing only the byte count each read returns. Inserted MediaStore
 * records carry a display name, a MIME type and a relative path under a standard public directory,
 * with the caller's folder as a subdirectory.
 */
package syrovan.reactnative.mediastore

import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Size

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@ReactModule(name = ReactNativeMediaStoreModule.NAME)
class ReactNativeMediaStoreModule(reactContext: ReactApplicationContext)  : NativeReactNativeMediaStoreSpec(reactContext){

  companion object {
    const val NAME = "ReactNativeMediaStore"
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Copies a file given by plain path into the public external storage directory named by folder.
   * It creates the directory and an empty target when they are absent. An existing target is
   * overwritten from the start, because FileOutputStream truncates it.
   */
  override fun copyToPublicDirectoryAsync(from: String, folder: String, fileName: String, promise: Promise) {
    try {
      val fromFile = File(from)
      if(fromFile.exists()) {
        val publicDirectoryFile = Environment.getExternalStoragePublicDirectory(folder)
        if(!publicDirectoryFile.exists()) {
          publicDirectoryFile.mkdirs()
        }
        val outputFile = File(publicDirectoryFile, fileName)
        if(!outputFile.exists()){
          outputFile.createNewFile()
        }
        FileInputStream(fromFile).use { inputStream ->
          FileOutputStream(outputFile).use { outputStream ->
            var buffer = ByteArray(1024 * 1024)
            var length: Int
            // read returns -1 at end of stream, so the > 0 test ends the loop. Example: a 2.5 MiB
            // source takes three passes of 1048576, 1048576 and 524288 bytes, then read returns -1
            // and the loop stops.
            while (inputStream.read(buffer).also { length = it } > 0)
              outputStream.write(buffer, 0, length)
            outputStream.flush()
          }
        }
        // The promise resolves before the scan is requested. scanFile only asks the media scanner
        // to index the new path and does not wait for it.
        promise.resolve(null)
        MediaScannerConnection.scanFile(reactApplicationContext, arrayOf(outputFile.toString()),null,null)
      }else{
        promise.reject("Error", "Source file not exists")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * Copies whatever the content resolver can open at contentUri into localPath/fileName, creating
   * localPath if needed.
   */
  override fun copyToLocalFromContentUriAsync(localPath: String, fileName: String, contentUri: String, promise: Promise) {
    try {
      val inputStream = reactApplicationContext.getContentResolver().openInputStream(Uri.parse(contentUri))
      // openInputStream can return null. That case rejects before any directory or file is
      // created.
      if(inputStream==null){
        promise.reject("Error", "Open contentUri failed")
        return;
      }
      val localParentDir = File(localPath)
      if(!localParentDir.exists()) {
        localParentDir.mkdirs()
      }
      val outputFile = File(localParentDir, fileName)
      // use closes the input stream even if writing throws. FileOutputStream creates the output
      // file or truncates an existing one.
      inputStream.use {
        FileOutputStream(outputFile).use { outputStream ->
          var buffer = ByteArray(1024 * 1024)
          var length: Int
          while (inputStream.read(buffer).also { length = it } > 0)
            outputStream.write(buffer, 0, length)
          outputStream.flush()
        }
      }
      promise.resolve(null)
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * Creates a new image record and streams the file into it. Example: folder "Trips" gives the
   * relative path Pictures/Trips, and the record gets fileName as its display name.
   */
  override fun saveMediaStoreImageAsync(from: String, mimeType: String, folder: String, fileName: String, promise: Promise) {
    val fromFile = File(from)
    if(fromFile.exists()) {
      val path = Environment.DIRECTORY_PICTURES + File.separator + folder
      val contentValues = ContentValues()
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
      contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, path)
      val contentResolver = reactApplicationContext.contentResolver
      val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
      // insert returns null when the provider refuses the record, and nothing has been written at
      // that point.
      if(uri==null){
        promise.reject("Error", "Failed to create new MediaStore record")
        return;
      }
      try {
        val outputStream = contentResolver.openOutputStream(uri)
        if(outputStream==null){
          promise.reject("Error", "Failed to write")
          return;
        }
        outputStream.use {
          FileInputStream(fromFile).use { inputStream ->
            var buffer = ByteArray(1024 * 1024)
            var length: Int
            while (inputStream.read(buffer).also { length = it } > 0)
              outputStream.write(buffer, 0, length)
            outputStream.flush()
          }
        }
        promise.resolve(null)
      } catch (e: Exception) {
        e.printStackTrace()
        promise.reject("Error", e.message)
      }
    }else{
      promise.reject("Error", "Source file not exists")
    }
  }

  /**
   * Same flow as the image save, but it targets the video collection with the relative path
   * DCIM/folder instead of Pictures/folder.
   */
  override fun saveMediaStoreVideoAsync(from: String, mimeType: String, folder: String, fileName: String, promise: Promise) {
    val fromFile = File(from)
    if(fromFile.exists()) {
      val path = Environment.DIRECTORY_DCIM + File.separator + folder
      val contentValues = ContentValues()
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
      contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, path)
      val contentResolver = reactApplicationContext.contentResolver
      val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
      if(uri==null){
        promise.reject("Error", "Failed to create new MediaStore record")
        return;
      }
      try {
        val outputStream = contentResolver.openOutputStream(uri)
        if(outputStream==null){
          promise.reject("Error", "Failed to write")
          return;
        }
        outputStream.use {
          FileInputStream(fromFile).use { inputStream ->
            var buffer = ByteArray(1024 * 1024)
            var length: Int
            while (inputStream.read(buffer).also { length = it } > 0)
              outputStream.write(buffer, 0, length)
            outputStream.flush()
          }
        }
        promise.resolve(null)
      } catch (e: Exception) {
        e.printStackTrace()
        promise.reject("Error", e.message)
      }
    }else{
      promise.reject("Error", "Source file not exists")
    }
  }

  /**
   * Returns every row the query yields from the external image collection. Each row becomes a map
   * keyed by column name, plus a uri key holding that row's content URI.
   */
  override fun getMediaStoreImagesAsync(promise: Promise) {
    try {
      val cursor = reactApplicationContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,null,null,null,null);
      if(cursor!=null) {
        val result = Arguments.createArray()
        // An empty cursor skips the do/while entirely, because its body would read from a row that
        // does not exist. The result is then an empty array.
        if (cursor.getCount()>0) {
          val columnNames = cursor.columnNames
          val columnCount = cursor.getColumnCount()
          cursor.moveToFirst()
          do {
            val columnValues = Arguments.createMap()
            // Column types are read per row, so a column can be null in one row and a number in
            // another.
            for (i in 0..columnCount - 1) {
              // blobs are skipped
              when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> columnValues.putNull(columnNames[i])
                Cursor.FIELD_TYPE_INTEGER -> columnValues.putLong(columnNames[i], cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> columnValues.putDouble(columnNames[i], cursor.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> columnValues.putString(columnNames[i], cursor.getString(i))
              }
              val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
              val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
              columnValues.putString("uri",contentUri.toString())
            }
            result.pushMap(columnValues)
          } while (cursor.moveToNext())
        }
        cursor.close()
        promise.resolve(result)
      }else{
        promise.reject("Error", "Failed")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * Mirrors the image listing against the video collection. The uri key is built from the video
   * collection URI and each row's _ID.
   */
  override fun getMediaStoreVideosAsync(promise: Promise) {
    try {
      val cursor = reactApplicationContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,null,null,null,null);
      if(cursor!=null) {
        val result = Arguments.createArray()
        if (cursor.getCount()>0) {
          val columnNames = cursor.columnNames
          val columnCount = cursor.getColumnCount()
          cursor.moveToFirst()
          do {
            val columnValues = Arguments.createMap()
            for (i in 0..columnCount - 1) {
              // blobs are skipped
              when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> columnValues.putNull(columnNames[i])
                Cursor.FIELD_TYPE_INTEGER -> columnValues.putLong(columnNames[i], cursor.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> columnValues.putDouble(columnNames[i], cursor.getDouble(i))
                Cursor.FIELD_TYPE_STRING -> columnValues.putString(columnNames[i], cursor.getString(i))
              }
              val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
              val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
              columnValues.putString("uri",contentUri.toString())
            }
            result.pushMap(columnValues)
          } while (cursor.moveToNext())
        }
        cursor.close()
        promise.resolve(result)
      }else{
        promise.reject("Error", "Failed")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * Runs synchronously and returns a data URL. The resolver renders a thumbnail near the requested
   * size, which is then JPEG-compressed at quality 100 and Base64-encoded. Width and height are
   * truncated toward zero, so 120.9 becomes 120. Only IOException yields null, and other
   * exceptions reach the caller.
   */
  override fun getMediaStoreVideoThumbnailBase64Data(uri: String, width: Double, height: Double): String? {
    try {
      val bitmap: Bitmap = reactApplicationContext.getContentResolver().loadThumbnail(Uri.parse(uri), Size(width.toInt(),height.toInt()), null);
      val outputStream = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream)
      outputStream.flush()
      outputStream.close()
      // Base64.DEFAULT inserts line breaks every 76 characters, so the returned string contains
      // newlines.
      return "data:image/jpeg;base64,"+Base64.encodeToString(outputStream.toByteArray(),Base64.DEFAULT)
    } catch (e: IOException) {
      return null;
    }
  }

  /**
   * Resolves only when at least one row was removed. Example: deleting the same URI twice resolves
   * the first time and rejects with Not Found the second time.
   */
  override fun deleteMediaStoreByContentUri(contentUri: String, promise: Promise) {
    try {
      val rows = reactApplicationContext.getContentResolver().delete(Uri.parse(contentUri),null,null)
      if(rows>0){
        promise.resolve(null)
      }else{
        promise.reject("Error", "Not Found")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  /**
   * The version check comes first, so releases before Android 11, which lack
   * isExternalStorageManager, return false without calling it.
   */
  override fun isExternalStorageManager(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
  }

  /**
   * Packs each {path, name} map into a zip named outputFileName in Downloads. Entries whose map,
   * path or name is null are skipped. name becomes the entry path inside the archive, so two equal
   * names make putNextEntry throw, and the call rejects.
   */
  override fun zipAsync(outputFileName: String, fileSources: ReadableArray, deleteSources: Boolean, promise: Promise): Unit {
    try {
      // Before Android 10 the archive is written straight into the public Downloads directory
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if(!downloadDir.exists()) {
          downloadDir.mkdirs()
        }
        // Example: outputFileName backup.zip gives backup.zip directly inside the Downloads
        // directory. An existing file of that name is truncated.
        val outputFilePath = String.format("%s%s%s", downloadDir, File.separator, outputFileName)
        val outputFile = File(outputFilePath)
        val outputStream = FileOutputStream(outputFile)
        ZipOutputStream(outputStream).use { zipOutputStream ->
          val buffer = ByteArray(4 * 1024)
          for (i in 0..fileSources.size() - 1) {
            val fileSource = fileSources.getMap(i)
            fileSource?.let {
              it.getString("path")?.let { path ->
                it.getString("name")?.let { name ->
                  zipOutputStream.putNextEntry(ZipEntry(name));
                  val file = File(path)
                  FileInputStream(file).use { fis ->
                    var length: Int
                    // This loop stops on -1, so a read of 0 bytes does not end an entry early.
                    while (fis.read(buffer).also { length = it } != -1)
                      zipOutputStream.write(buffer, 0, length)
                  }
                  zipOutputStream.closeEntry()
                }
              }
            }
          }
          // finish writes the central directory. use then closes the zip stream and the stream
          // beneath it.
          zipOutputStream.finish()
        }
        promise.resolve(null)
        MediaScannerConnection.scanFile(reactApplicationContext, arrayOf(outputFile.toString()),null,null);
      }else{
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        val contentResolver = reactApplicationContext.contentResolver
        // From Android 10 on, the archive becomes a record in the Downloads collection with type
        // application/zip instead of a file at a plain path.
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if(uri==null){
          promise.reject("Error", "Failed to create new MediaStore record")
          return;
        }
        val outputStream = contentResolver.openOutputStream(uri)
        ZipOutputStream(outputStream).use { zipOutputStream ->
          val buffer = ByteArray(4 * 1024)
          for (i in 0..fileSources.size() - 1) {
            fileSources.getMap(i)?.let {
              it.getString("path")?.let { path ->
                it.getString("name")?.let { name ->
                  zipOutputStream.putNextEntry(ZipEntry(name));
                  val file = File(path)
                  FileInputStream(file).use { fis ->
                    var length: Int
                    while (fis.read(buffer).also { length = it } != -1)
                      zipOutputStream.write(buffer, 0, length)
                  }
                  zipOutputStream.closeEntry();
                }
              }
            }
          }
          zipOutputStream.finish()
        }
        promise.resolve(null)
      }

      // Deletion runs only after the archive is written and the promise resolved. If any source
      // fails to open or read, the exception jumps to the catch, so every source stays in place.
      if(deleteSources){
        for (i in 0..fileSources.size() - 1) {
          fileSources.getMap(i)?.let {
            it.getString("path")?.let { path ->
              val file = File(path)
              if(file.exists()){
                // The result of delete is not checked. A file that cannot be removed stays, and no
                // error is reported.
                file.delete()
              }
            }
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }
}
