/*
 * Checks the system bars module against the window of a resumed Robolectric activity: constants,
 * rotation, orientation, cutout mode, bar colours, insets, the insets controller and the
 * controllable-insets listener. Setters run through ui(), which idles the main looper afterwards
 * so queued work has run before the window is read. After onHostDestroy the module has no
 * activity, and its getters fall back to null or zero.
 */
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Insets
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syrovan.reactnative.systembars.ReactNativeSystemBarsModule

@RunWith(RobolectricTestRunner::class)
class SystemBarsTest {
  private val host = host()
  private val bars: ReactNativeSystemBarsModule = host.module("ReactNativeSystemBars")
  /**
   * Resumed on the host at construction, so the module sees it as the current activity in every
   * test.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { host.onHostResume(it) }
  private val window = activity.window

  /**
   * Idling after the call lets work the call queued on the main looper finish before assertions
   * read the window.
   */
  private fun ui(call: () -> Unit) { call(); shadowOf(Looper.getMainLooper()).idle() }
  private fun ltrb(map: ReadableMap) = listOf("left", "top", "right", "bottom").map { map.getInt(it) }

  @Test
  fun orientationCutoutAndColours() {
    // Constants equal the platform values, so JS can pass them straight back to the setters.
    val constants = bars.getConstants()!!
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, constants["SCREEN_ORIENTATION_LANDSCAPE"])
    assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, constants["BEHAVIOR_DEFAULT"])
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, constants["LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS"])
    // Rotation is read from the default display and returned as a double.
    shadowOf(host.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)).setRotation(Surface.ROTATION_90)
    assertEquals(Surface.ROTATION_90.toDouble(), bars.getRotation(), 0.0)

    ui { bars.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.toDouble()) }
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    ui { bars.setCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.toDouble()) }
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)

    // Only a 24 px status bar inset. Dispatching it runs the decor view's inset handling, which
    // paints the chosen colour as background and pads the top by 24.
    val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build()
    // A hex colour and the word transparent are both accepted.
    for ((colour, painted) in listOf("#ff0000" to Color.RED, "transparent" to Color.TRANSPARENT)) {
      ui { bars.setStatusBarColor(colour) }
      window.decorView.dispatchApplyWindowInsets(insets)
      assertEquals(painted, (window.decorView.background as ColorDrawable).color)
      assertEquals(24, window.decorView.paddingTop)
    }
    // the new colour shows at once, without waiting for the next inset change
    ui { bars.setStatusBarColor("#0000ff") }
    assertEquals(Color.BLUE, (window.decorView.background as ColorDrawable).color)
    // a colour the platform cannot parse changes nothing and does not crash the UI thread
    ui { bars.setStatusBarColor("not a colour") }
    window.decorView.dispatchApplyWindowInsets(insets)
    assertEquals(Color.BLUE, (window.decorView.background as ColorDrawable).color)
    ui { bars.setNavigationBarColor("#00ff00") }
    assertEquals(Color.GREEN, window.navigationBarColor)
    // Capitalised Transparent is accepted here as well.
    ui { bars.setNavigationBarColor("Transparent") }
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)
    // #12 cannot be parsed, so the previous transparent colour stays.
    ui { bars.setNavigationBarColor("#12") }
    assertEquals(Color.TRANSPARENT, window.navigationBarColor)
  }

  @Test
  fun insetsDecorAndController() {
    // Width equals the decor view's own width; the location and frame maps exist only while an
    // activity is attached.
    val location = bars.getDecorLocationOnScreen()!!
    assertEquals(window.decorView.width, location.getInt("width"))
    assertTrue(bars.getDecorVisibleDisplayFrame()!!.hasKey("bottom"))
    // No cutout is set up, so all three cutout getters report four zeros.
    assertEquals(listOf(0, 0, 0, 0), ltrb(bars.getDisplayCutoutInsets()))
    assertEquals(listOf(0, 0, 0, 0), ltrb(bars.getInsets(bars.displayCutout())))
    assertEquals(listOf(0, 0, 0, 0), ltrb(bars.getInsetsIgnoringVisibility(bars.displayCutout())))
    // Type getters return doubles equal to the WindowInsets.Type masks, so JS can combine them and
    // pass them back to getInsets, hide and show.
    assertEquals(listOf(WindowInsets.Type.statusBars(), WindowInsets.Type.navigationBars(), WindowInsets.Type.ime(), WindowInsets.Type.systemOverlays()),
        listOf(bars.statusBars(), bars.navigationBars(), bars.ime(), bars.systemOverlays()).map { it.toInt() })

    val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
    // Appearance and mask are both the light status bar bit, so exactly that bit is set and read
    // back as a double.
    ui { bars.setSystemBarsAppearance(light.toDouble(), light.toDouble()) }
    assertEquals(light.toDouble(), bars.getSystemBarsAppearance(), 0.0)
    ui { bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE.toDouble()) }
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE.toDouble(), bars.getSystemBarsBehavior(), 0.0)
    // For hide and show, only that they run on the UI thread without error is checked.
    ui { bars.hide(bars.statusBars()) }
    ui { bars.show(bars.statusBars()) }
    ui { bars.setDecorFitsSystemWindows(false) }
    assertFalse(window.decorFitsSystemWindows())

    // Without an activity, the location and frame getters give null, and appearance and behaviour
    // read 0.
    host.onHostDestroy()
    assertNull(bars.getDecorLocationOnScreen())
    assertNull(bars.getDecorVisibleDisplayFrame())
    assertEquals(listOf(0.0, 0.0), listOf(bars.getSystemBarsAppearance(), bars.getSystemBarsBehavior()))
  }

  @Test
  fun controllableInsetsListener() {
    assertTrue(bars.addOnControllableInsetsChangedListener())
    // A second add still returns true, but the event name is listed only once.
    assertTrue(bars.addOnControllableInsetsChangedListener())
    assertEquals(listOf("onControllableInsetsChanged"), host.eventNames())
    bars.removeOnControllableInsetsChangedListener()
    // Removing clears the module's listener field.
    assertNull(bars.listener)
    host.onHostDestroy()
    // With no activity, nothing can be registered and add returns false.
    assertFalse(bars.addOnControllableInsetsChangedListener())
  }
}
