/*
 * Exercises the media store module's copy, save, list, thumbnail, delete and zip calls, and its
 * external storage manager check. A stub provider is registered under MediaStore.AUTHORITY in
 * init, so the module's inserts and queries land in it, and ids are handed out in insert order.
 * Asynchronous calls go through call(), which blocks on a JsPromise. rows() turns a resolved list
 * into maps keyed by MediaStore column names. Native graphics mode lets Bitmap write real PNG and
 * JPEG bytes for the thumbnail checks.
 */
import android.app.AppOpsManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import stubs.MediaStoreProvider
import syrovan.reactnative.filesystem.ReactNativeFilesystemModule
import syrovan.reactnative.mediastore.ReactNativeMediaStoreModule
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaStoreTest {
  private val host = host()
  private val media: ReactNativeMediaStoreModule = host.module("ReactNativeMediaStore")
  /**
   * Three known bytes, so every copy can be compared byte for byte.
   */
  private val source = File(host.filesDir, "source.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
  /**
   * A path in filesDir that is never created; it triggers the "Source file not exists" rejection.
   */
  private val missing = File(host.filesDir, "none").path

  init {
    // Registered per test instance before any test body runs, so every MediaStore call in the
    // module reaches the stub.
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  }

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()
  /**
   * The promise must resolve with a ReadableArray; a rejection fails the cast.
   */
  private fun rows(list: (JsPromise) -> Unit) = (call(list).value as ReadableArray).toArrayList().map { it as ReadableMap }
  /**
   * Writes a genuine 32 by 24 PNG into cacheDir, so image saving and thumbnailing get decodable
   * data.
   */
  private fun png() = File(host.cacheDir, "frame.png").apply {
    outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  @Test
  fun copyToPublicDirectoryAndFromContentUri() {
    // Copies into the public Music directory; the copied path must also reach the media scanner,
    // which the shadow records.
    assertNull(call { media.copyToPublicDirectoryAsync(source.path, Environment.DIRECTORY_MUSIC, "copy.bin", it) }.error)
    val copied = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "copy.bin")
    assertArrayEquals(byteArrayOf(1, 2, 3), copied.readBytes())
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copied.path))
    assertEquals("Source file not exists", call { media.copyToPublicDirectoryAsync(missing, Environment.DIRECTORY_MUSIC, "x", it) }.error)

    val fs: ReactNativeFilesystemModule = host.module("ReactNativeFilesystem")
    val local = File(host.cacheDir, "new/folder")
    // The source is reached through the filesystem module's content URI, and new/folder does not
    // exist beforehand, so the copy has to create it.
    assertNull(call { media.copyToLocalFromContentUriAsync(local.path, "local.bin", fs.getContentUriForFile(source.path)!!, it) }.error)
    assertArrayEquals(byteArrayOf(1, 2, 3), File(local, "local.bin").readBytes())
    // An authority with no provider makes the copy reject; only the presence of a message is
    // checked.
    assertTrue(call { media.copyToLocalFromContentUriAsync(local.path, "x", "content://nowhere/1", it) }.error != null)

    // an item of MediaStore itself: its own bytes are copied, and its millisecond time is listed whole
    val item = host.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, "item.png"); put(MediaStore.MediaColumns.DATE_TAKEN, 1717171717123L) })!!
    host.contentResolver.openOutputStream(item)!!.use { it.write(byteArrayOf(4, 5, 6)) }
    // Delta 0.0 makes the comparison exact, so any scaling or rounding on the way to a double
    // would fail.
    assertEquals(1717171717123.0, rows(media::getMediaStoreImagesAsync).single().getDouble("datetaken"), 0.0)
    assertNull(call { media.copyToLocalFromContentUriAsync(local.path, "item.png", item.toString(), it) }.error)
    assertArrayEquals(byteArrayOf(4, 5, 6), File(local, "item.png").readBytes())
  }

  @Test
  fun saveListDeleteAndThumbnail() {
    val image = png()
    // Both saves use the folder Syrovan; the listing shows images under Pictures/ and videos under
    // DCIM/.
    assertNull(call { media.saveMediaStoreImageAsync(image.path, "image/png", "Syrovan", "p.png", it) }.error)
    assertNull(call { media.saveMediaStoreVideoAsync(source.path, "video/mp4", "Syrovan", "v.mp4", it) }.error)
    assertEquals("Source file not exists", call { media.saveMediaStoreImageAsync(missing, "image/png", "S", "x.png", it) }.error)
    assertEquals("Source file not exists", call { media.saveMediaStoreVideoAsync(missing, "video/mp4", "S", "x.mp4", it) }.error)
    // The stub numbers rows in insert order: the image gets 1 and the video 2, since the failed
    // saves insert nothing.
    val images = rows(media::getMediaStoreImagesAsync)
    val videos = rows(media::getMediaStoreVideosAsync)
    assertEquals(listOf("p.png", "image/png", "Pictures/Syrovan", "content://media/external/images/media/1"),
        listOf("_display_name", "mime_type", "relative_path", "uri").map { images.single().getString(it) })
    assertEquals(listOf("v.mp4", "DCIM/Syrovan", "content://media/external/video/media/2"),
        listOf("_display_name", "relative_path", "uri").map { videos.single().getString(it) })
    // _data points at a real file holding the source bytes, so saving copied the content as well
    // as adding a row.
    assertArrayEquals(image.readBytes(), File(images.single().getString("_data")!!).readBytes())
    assertArrayEquals(byteArrayOf(1, 2, 3), File(videos.single().getString("_data")!!).readBytes())

    // The shadow retriever only yields frames registered for a path; this 64 by 48 frame at time 0
    // feeds the video's thumbnail.
    ShadowMediaMetadataRetriever.addFrame(videos.single().getString("_data")!!, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
    for (item in listOf(images.single(), videos.single())) {
      // Image and video URIs go through the same call, and /9j/ is the base64 form of the JPEG
      // start bytes, so the output is JPEG either way.
      assertTrue(media.getMediaStoreVideoThumbnailBase64Data(item.getString("uri")!!, 16.0, 12.0)!!.startsWith("data:image/jpeg;base64,/9j/"))
    }
    // An id with no row gives null rather than a rejection.
    assertNull(media.getMediaStoreVideoThumbnailBase64Data("content://media/external/video/media/9", 16.0, 12.0))

    val uri = videos.single().getString("uri")!!
    assertNull(call { media.deleteMediaStoreByContentUri(uri, it) }.error)
    // A second delete of the same URI finds no row and rejects with Not Found.
    assertEquals("Not Found", call { media.deleteMediaStoreByContentUri(uri, it) }.error)
    assertEquals(0, rows(media::getMediaStoreVideosAsync).size)
  }

  @Test
  fun zipIntoDownloadsAndStorageManager() {
    val other = File(host.filesDir, "other.txt").apply { writeText("other") }
    // Builds a new array on each call; each name becomes the entry name, dir/ prefix included.
    fun sources() = JavaOnlyArray.of(JavaOnlyMap.of("path", source.path, "name", "a.bin"), JavaOnlyMap.of("path", other.path, "name", "dir/b.txt"))
    // The archive goes into the public Downloads directory; false leaves the sources in place.
    assertNull(call { media.zipAsync("z.zip", sources(), false, it) }.error)
    val zip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "z.zip")
    // Entries are expected in the same order as the sources array.
    ZipInputStream(zip.inputStream()).use {
      assertEquals("a.bin", it.nextEntry!!.name)
      assertArrayEquals(byteArrayOf(1, 2, 3), it.readBytes())
      assertEquals("dir/b.txt", it.nextEntry!!.name)
      assertEquals("other", String(it.readBytes()))
    }
    assertTrue(source.exists() && other.exists())
    // true deletes every source once zipping is done.
    assertNull(call { media.zipAsync("z2.zip", sources(), true, it) }.error)
    assertFalse(source.exists() || other.exists())

    // The storage check runs with an external directory present; the app op mode below then
    // decides the answer.
    ShadowEnvironment.addExternalDir("sdcard")
    assertTrue(media.isExternalStorageManager())
    // Setting manage_external_storage to MODE_ERRORED for this uid and package turns the answer to
    // false.
    shadowOf(host.getSystemService(AppOpsManager::class.java))
        .setMode("android:manage_external_storage", host.applicationInfo.uid, "d.v", AppOpsManager.MODE_ERRORED)
    assertFalse(media.isExternalStorageManager())
  }
}
