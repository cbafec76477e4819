// Stand-in for the device's MediaStore content provider (authority "media"), which a phone has and
// Robolectric does not. Register it with Robolectric.setupContentProvider(MediaStoreProvider::class.java,
// MediaStore.AUTHORITY). It keeps the rows of each collection (images, video, downloads) in memory, with
// each item's bytes in a file in the public directory of its relative path, serves those bytes to a
// plain open, and serves the thumbnails ContentResolver.loadThumbnail asks for: a video's first frame
// (MediaMetadataRetriever) or the image itself, scaled to the size asked for, as JPEG.
package stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
  private val collections = HashMap<String, MutableList<ContentValues>>()
  private var nextId = 1L

  override fun onCreate() = true

  // a collection's path, without the item's id
  private fun collection(uri: Uri) =
      uri.pathSegments.let { if (it.last().toLongOrNull() != null) it.dropLast(1) else it }.joinToString("/")

  private fun row(uri: Uri): ContentValues? =
      collections[collection(uri)]?.firstOrNull { it.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri) }

  private fun file(row: ContentValues) = File(row.getAsString(MediaStore.MediaColumns.DATA))

  @Synchronized
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values)
    val id = nextId++
    row.put(MediaStore.MediaColumns._ID, id)
    val folder = Environment.getExternalStoragePublicDirectory(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
    row.put(MediaStore.MediaColumns.DATA, File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "$id").path)
    row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
    collections.getOrPut(collection(uri)) { ArrayList() }.add(row)
    return ContentUris.withAppendedId(uri, id)
  }

  @Synchronized
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
    val rows = collections[collection(uri)].orEmpty()
    val columns = projection ?: (listOf(MediaStore.MediaColumns._ID) + rows.flatMap { it.keySet() }).distinct().toTypedArray()
    return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
  }

  @Synchronized
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
    val row = row(uri) ?: return 0
    collections[collection(uri)]!!.remove(row)
    file(row).delete()
    return 1
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = file(synchronized(this) { row(uri) } ?: throw FileNotFoundException(uri.toString()))
    file.parentFile!!.mkdirs()
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
  }

  override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?): AssetFileDescriptor? {
    // a plain open (ContentResolver.openInputStream) gets the item's own bytes; a thumbnail only when a size is asked for
    if (opts?.containsKey(ContentResolver.EXTRA_SIZE) != true) return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
    val row = synchronized(this) { row(uri) } ?: throw FileNotFoundException(uri.toString())
    val frame = if (row.getAsString(MediaStore.MediaColumns.MIME_TYPE).orEmpty().startsWith("video/")) {
      MediaMetadataRetriever().run { setDataSource(file(row).path); getFrameAtTime(0).also { release() } }
    } else {
      BitmapFactory.decodeFile(file(row).path)
    } ?: throw FileNotFoundException("No frame in $uri")
    val size = opts?.getParcelable(ContentResolver.EXTRA_SIZE, Point::class.java) ?: Point(frame.width, frame.height)
    val thumbnail = File(context!!.cacheDir, "thumbnail-${ContentUris.parseId(uri)}.jpg")
    thumbnail.outputStream().use { Bitmap.createScaledBitmap(frame, size.x, size.y, true).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumbnail.length())
  }

  @Synchronized
  override fun getType(uri: Uri): String? = row(uri)?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
