/*
 * Drives the filesystem module against real files under a "t" folder in the module's document
 * directory. Async methods report through a JsPromise that call() waits on, so each outcome is
 * read as a value or an error string, while sync methods return null on failure. A DataFormat on
 * the same host creates and reads blob data for the write and read tests. openDescriptors counts
 * entries of /proc/self/fd pointing at given files, to check the module leaves none of them open.
 */
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syrovan.reactnative.blobdata.DataFormat
import syrovan.reactnative.filesystem.ReactNativeFilesystemModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesystemTest {
  private val host = host()
  private val fs: ReactNativeFilesystemModule = host.module("ReactNativeFilesystem")
  private val dataFormat = DataFormat(host)
  /**
   * mkdirs runs at construction so every test starts with the folder present.
   */
  private val dir = File(fs.getDocumentDirectoryPath(), "t").apply { mkdirs() }

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).await()
  /**
   * Each descriptor link is resolved to its canonical target, links that fail to resolve are
   * dropped, and the given files are canonicalized too so both sides compare alike.
   */
  private fun openDescriptors(vararg files: File) = File("/proc/self/fd").listFiles()!!
      .mapNotNull { runCatching { it.canonicalFile }.getOrNull() }.count { it in files.map(File::getCanonicalFile) }

  @Test
  fun statAndReadDir() {
    File(dir, "a.txt").writeText("abc")
    File(dir, "sub").mkdir()
    val stat = fs.stat(File(dir, "a.txt").path)!!
    // size arrives as Double: 3.0 for the three bytes of "abc".
    assertEquals(listOf("a.txt", true, 3.0), listOf(stat.getString("name"), stat.getBoolean("isFile"), stat.getDouble("size")))
    assertTrue(fs.stat(File(dir, "sub").path)!!.getBoolean("isDirectory"))
    assertNull(fs.stat(File(dir, "none").path))
    // The listing order is not assumed, so entry names are sorted before comparing.
    val list = (call { fs.readDirAsync(dir.path, it) }.value as ReadableArray).toArrayList()
        .map { (it as ReadableMap).getString("name") }.sortedBy { it }
    assertEquals(listOf("a.txt", "sub"), list)
  }

  @Test
  fun dirsDeleteMoveSymlinkMerge() {
    val nested = File(dir, "x/y/z")
    // All three missing levels of x/y/z are created in one call.
    assertNull(call { fs.makeDirsAsync(nested.path, it) }.error)
    File(nested, "f").writeText("f")
    assertTrue(nested.isDirectory)
    // A non-empty tree is removed whole.
    assertNull(call { fs.removeDirsAsync(File(dir, "x").path, it) }.error)
    assertFalse(File(dir, "x").exists())
    val outside = File(dir, "outside").apply { mkdir() }
    File(outside, "keep").writeText("k")
    File(dir, "tree").mkdir()
    // tree/link points at outside: removing tree must delete the link but not what it points to,
    // so outside/keep survives.
    java.nio.file.Files.createSymbolicLink(File(dir, "tree/link").toPath(), outside.toPath())
    assertNull(call { fs.removeDirsAsync(File(dir, "tree").path, it) }.error)
    assertEquals(listOf(false, true), listOf(File(dir, "tree").exists(), File(outside, "keep").exists()))
    // x was already removed, so a second removal rejects.
    assertEquals("Path not exists", call { fs.removeDirsAsync(File(dir, "x").path, it) }.error)

    val a = File(dir, "a").apply { writeText("A") }
    val b = File(dir, "b").apply { writeText("B") }
    // A move never overwrites an existing destination, and a missing source rejects before
    // anything is touched.
    assertEquals("Destination file exists", call { fs.moveFileAsync(a.path, b.path, it) }.error)
    assertEquals("Source file not exists", call { fs.moveFileAsync(File(dir, "none").path, b.path, it) }.error)
    val c = File(dir, "c")
    assertNull(call { fs.moveFileAsync(a.path, c.path, it) }.error)
    assertEquals(listOf(false, "A"), listOf(a.exists(), c.readText()))
    // The destination's parent folder does not exist, so the move rejects and c stays where it
    // was.
    assertEquals("Move failed", call { fs.moveFileAsync(c.path, File(dir, "none/c").path, it) }.error)
    assertTrue(c.exists())

    // Robolectric's libcore makes no link: the call resolves
    assertNull(call { fs.symlink(c.path, File(dir, "link").path, it) }.error)

    val merged = File(dir, "m")
    // Sources are appended in array order, b then c giving "BA"; with false they are kept, with
    // true they are deleted after the merge.
    assertNull(call { fs.mergeFilesAsync(JavaOnlyArray.of(b.path, c.path), merged.path, false, it) }.error)
    assertEquals("BA", merged.readText())
    // Neither source nor the merged file is still held open after the merge resolves.
    assertEquals(0, openDescriptors(b, c, merged))
    assertNull(call { fs.mergeFilesAsync(JavaOnlyArray.of(b.path, c.path), merged.path, true, it) }.error)
    assertEquals(listOf("BA", false, false), listOf(merged.readText(), b.exists(), c.exists()))

    assertNull(call { fs.deleteFileAsync(merged.path, it) }.error)
    // The file is already gone, so a second delete rejects.
    assertEquals("File not exists", call { fs.deleteFileAsync(merged.path, it) }.error)
  }

  @Test
  fun writeFromStringBytesAndBlob() {
    val file = File(dir, "w.txt")
    // The boolean picks append: false writes "ab" fresh, then byte 99 ('c') and the blob "d" are
    // appended, giving "abcd".
    call { fs.writeFileFromStringAsync("ab", "utf-8", file.path, false, it) }
    call { fs.writeFileFromByteArrayAsync(jsBytes(99), file.path, true, it) }
    call { fs.writeFileFromBlobDataAsync(dataFormat.convertBytesToBlobData("d".toByteArray())!!, file.path, true, it) }
    assertEquals("abcd", file.readText())
    call { fs.writeFileFromStringAsync("new", "utf-8", file.path, false, it) }
    assertEquals("new", file.readText())
    val gone = dataFormat.convertBytesToBlobData("x".toByteArray())!!
    dataFormat.releaseBlobData(gone)
    // A released blob has no bytes behind it, so the write rejects with this message.
    assertEquals("Blob data gone", call { fs.writeFileFromBlobDataAsync(gone, file.path, true, it) }.error)
  }

  @Test
  fun readAsStringBase64BlobAndBytes() {
    val path = File(dir, "r.txt").apply { writeText("0123456789") }.path
    // The third and fourth arguments act as offset and length: null for both reads the whole file,
    // 2.0 and 3.0 read bytes 2 to 4, "234".
    assertEquals("0123456789", fs.readFileAsString(path, "utf-8", null, null))
    assertEquals("234", fs.readFileAsString(path, "utf-8", 2.0, 3.0))
    // The first three bytes, "012", encode to "MDEy"; trim drops any line break the encoder
    // appends.
    assertEquals("MDEy", fs.readFileAsBase64(path, null, 3.0)!!.trim())
    assertArrayEquals("789".toByteArray(), dataFormat.convertBlobDataToBytes(fs.readFileAsBlobData(path, 7.0, null)!!))
    // A length of 0.0 reads to the end, so offset 8 gives bytes 0x38 and 0x39, "89".
    assertEquals(listOf(0x38, 0x39), ints(fs.readFileAsByteArray(path, 8.0, 0.0)))
    // more bytes asked for than are left: only what the file holds
    assertEquals("89", fs.readFileAsString(path, "utf-8", 8.0, 5.0))
    // Offset 9 with length 4 leaves only the last byte, "9".
    assertEquals(listOf(0x39), ints(fs.readFileAsByteArray(path, 9.0, 4.0)))
    // None of the reads above leaves the file open.
    assertEquals(0, openDescriptors(File(path)))
    val missing = File(dir, "none").path
    assertNull(fs.readFileAsString(missing, "utf-8", null, null))
    assertNull(fs.readFileAsBase64(missing, null, null))
    assertNull(fs.readFileAsBlobData(missing, null, null))
    assertNull(fs.readFileAsByteArray(missing, null, null))
    // The asset read comes from the app's assets, not from the files directory.
    val asset: ReadableMap = fs.readAssetAsBlobData("hello.txt")!!
    assertArrayEquals("asset text".toByteArray(), dataFormat.convertBlobDataToBytes(asset))
    assertNull(fs.readAssetAsBlobData("none.txt"))
  }

  @Test
  fun directoriesAndContentUri() {
    // The document and cache directory paths are the host's filesDir and cacheDir.
    assertEquals(host.filesDir.absolutePath, fs.getDocumentDirectoryPath())
    assertEquals(host.cacheDir.absolutePath, fs.getCacheDirectoryPath())
    val file = File(host.filesDir, "a.txt").apply { writeText("a") }
    // Content uris carry the file's path under a files or cache segment picked by which root holds
    // it; a file that does not exist gives null.
    assertEquals("content://d.v.fileprovider/files/a.txt", fs.getContentUriForFile(file.path))
    val cached = File(host.cacheDir, "c.txt").apply { writeText("c") }
    assertEquals("content://d.v.fileprovider/cache/c.txt", fs.getContentUriForFile(cached.path))
    assertNull(fs.getContentUriForFile(File(host.filesDir, "none").path))
  }
}
