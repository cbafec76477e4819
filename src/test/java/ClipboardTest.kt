/*
 * Takes the clipboard module straight from a HostContext built over the app's PackageList and
 * checks that a string set is read back unchanged, including a non-ASCII character, and that a
 * clipboard nothing was set on reads as null.
 */
import com.facebook.react.PackageList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HostContext
import syrovan.reactnative.clipboard.ReactNativeClipboardModule

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
  private val application = RuntimeEnvironment.getApplication()
  private val clipboard = HostContext(application, PackageList(application).packages)
      .getNativeModule("ReactNativeClipboard") as ReactNativeClipboardModule

  @Test
  fun setThenGetString() {
    clipboard.setString("héllo")
    assertEquals("héllo", clipboard.getString())
  }

  @Test
  fun getOnEmptyClipboardIsNull() {
    assertNull(clipboard.getString())
  }
}
