/*
 * Drives the app and restart modules against a Robolectric activity and checks the activity,
 * window or system state each call leaves behind. Each call goes through ui, which idles the main
 * looper afterwards so work the module posted to the UI thread has run before anything is
 * asserted. A new activity is built and resumed on the host after every call that finishes the
 * current one, so the next call in a loop acts on a live activity. Calls that end the process run
 * inside exit, which swaps in a security manager that records the status and turns the exit into
 * an exception. Some tests destroy the host to check what the modules return with no current
 * activity.
 */
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.After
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
import syrovan.reactnative.app.ReactNativeAppModule
import syrovan.reactnative.restart.ReactNativeRestartModule
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Properties initialize in declaration order, and the activity's initializer calls
   * host.onHostResume, so host has to stay declared above it.
   */
  private val host = host()
  private val app: ReactNativeAppModule = host.module("ReactNativeApp")
  private val restart: ReactNativeRestartModule = host.module("ReactNativeRestart")
  private var activity = newActivity()

  /**
   * The intent's action is what the restart checks later compare with the next started activity;
   * onHostResume makes this activity the one the modules act on.
   */
  private fun newActivity(): Activity =
      Robolectric.buildActivity(Activity::class.java, Intent("d.v.OPEN")).setup().get().also { host.onHostResume(it) }

  /**
   * Idling after the call runs whatever the module posted to the main looper, so finishing, flag
   * changes and picture-in-picture state are visible to the next assertion.
   */
  private fun ui(call: () -> Unit) { call(); shadowOf(Looper.getMainLooper()).idle() }

  /** Runs an exit, which ends the process with System.exit(0); the exit is caught here. */
  private fun exit(call: () -> Unit): Int? {
    // Stays null when the call never reaches System.exit, which is how the tests after
    // onHostDestroy tell that nothing exited.
    var status: Int? = null
    // Every other permission check passes so the rest of the test runs unchanged; checkExit
    // records the code and throws, so the process goes on.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) = Unit
      override fun checkExit(code: Int) { status = code; throw SecurityException("exit") }
    })
    // The SecurityException from checkExit is swallowed here, and the finally removes the manager
    // whether or not an exit happened, so no later code runs under it.
    try { ui(call) } catch (e: SecurityException) { } finally { System.setSecurityManager(null) }
    return status
  }

  /**
   * Drains anything still queued on the main looper before the test ends.
   */
  @After fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun activityAndTaskControl() {
    // Each finishing call leaves the current activity finishing; a fresh activity replaces it so
    // the next call does not act on one already finished.
    for (finish in listOf(app::finishActivity, app::finishAffinity, app::finishAndRemoveTask)) {
      ui(finish)
      assertTrue(activity.isFinishing)
      activity = newActivity()
    }
    // Both restartActivity versions finish the activity and start another carrying the same intent
    // action.
    for (module in listOf(app::restartActivity, restart::restartActivity)) {
      ui(module)
      assertTrue(activity.isFinishing)
      assertEquals("d.v.OPEN", shadowOf(activity).nextStartedActivity.action)
      activity = newActivity()
    }
    // Unlike the calls above, moving the task to the back leaves the activity running.
    ui(app::moveTaskToBack)
    ui(restart::moveTaskToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun exitAndRestartApp() {
    // Both exitApp versions reach System.exit with status 0 and finish the activity as well.
    for (exitApp in listOf(app::exitApp, restart::exitApp)) {
      assertEquals(0, exit(exitApp))
      assertTrue(activity.isFinishing)
      activity = newActivity()
    }
    // Both restartApp versions also exit with 0 and start an activity of the class named in the
    // assertion.
    for (restartApp in listOf(app::restartApp, restart::restartApp)) {
      assertEquals(0, exit(restartApp))
      assertEquals("d.v.MainActivity", shadowOf(activity).nextStartedActivity.component!!.className)
      activity = newActivity()
    }
    // With no current activity neither exit nor restart reaches System.exit, so exit returns null
    // for both.
    host.onHostDestroy()
    assertNull(exit(app::exitApp))
    assertNull(exit(restart::restartApp))
  }

  @Test
  fun currentActivity() {
    // The task id comes back as a Double, the type JS numbers arrive in, hence the 0.0 delta.
    assertEquals(activity.taskId.toDouble(), app.getCurrentActivityTaskId(), 0.0)
    assertEquals("Activity", app.getCurrentActivityClassName())
    shadowOf(activity).setInMultiWindowMode(true)
    assertTrue(app.isInMultiWindowMode())
    host.onHostDestroy()
    // After onHostDestroy each getter falls back: 0.0 for the task id, null for the class name and
    // false for both mode checks.
    assertEquals(listOf(0.0, null, false, false),
        listOf(app.getCurrentActivityTaskId(), app.getCurrentActivityClassName(), app.isInMultiWindowMode(), app.isInPictureInPictureMode()))
  }

  @Test
  fun keepScreenOn() {
    // keepScreenOn(true) sets FLAG_KEEP_SCREEN_ON on the window attributes and keepScreenOn(false)
    // clears it; each module is checked both ways.
    for (keep in listOf(app::keepScreenOn, restart::keepScreenOn)) {
      ui { keep(true) }
      assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
      ui { keep(false) }
      assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes icon files for real
  fun pictureInPicture() {
    // A real 8x8 PNG in the cache directory gives the file-icon action something it can decode.
    val iconFile = File(host.cacheDir, "icon.png")
    iconFile.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val missing = File(host.cacheDir, "none.png").path
    // Icon key and value pairs are spread into the map from varargs, so action("noIcon") has no
    // icon key at all.
    fun action(title: String, vararg icon: Any) = JavaOnlyMap.of("title", title, "description", "d",
        "intent", JavaOnlyMap.of("action", "d.v.$title"), "pendingIntentRequestCode", 1,
        "pendingIntentFlags", android.app.PendingIntent.FLAG_IMMUTABLE, *icon)
    // Of the five actions only play, with a built-in icon, and file, with a decodable icon file,
    // are kept: noIcon has no icon, missingFile's icon cannot be decoded and noIntent has no
    // intent.
    val params = app.buildPictureInPictureParams(JavaOnlyMap.of(
        "aspectRatio", JavaOnlyMap.of("width", 16, "height", 9),
        "launchBounds", JavaOnlyMap.of("left", 1, "top", 2, "right", 3, "bottom", 4),
        "actions", JavaOnlyArray.of(
            action("play", "builtinIconId", android.R.drawable.ic_media_play),
            action("file", "localIconFilePath", iconFile.path),
            action("noIcon"),
            action("missingFile", "localIconFilePath", missing),
            JavaOnlyMap.of("title", "noIntent", "builtinIconId", 1)),
        "closeAction", action("close", "icon", android.R.drawable.ic_delete),
        "title", "Title", "subtitle", "Subtitle"))
    // width 16 and height 9 become Rational(16, 9), and the launchBounds keys become
    // sourceRectHint's left, top, right and bottom.
    assertEquals(Rational(16, 9), params.aspectRatio)
    assertEquals(Rect(1, 2, 3, 4), params.sourceRectHint)
    assertEquals(listOf("play", "file"), params.actions.map { it.title })
    assertEquals("close", params.closeAction!!.title)
    assertEquals(listOf("Title", "Subtitle"), listOf(params.title, params.subtitle))
    // A close action with a title but no intent yields no closeAction.
    assertNull(app.buildPictureInPictureParams(JavaOnlyMap.of("closeAction", JavaOnlyMap.of("title", "t"))).closeAction)
    // an icon file that cannot be decoded leaves the close action with the default icon
    assertEquals("c", app.buildPictureInPictureParams(JavaOnlyMap.of("closeAction", action("c", "localIconFilePath", missing))).closeAction!!.title)
    // The single category string becomes a one-element categories set; flags 4 is passed through
    // as is.
    val intent = app.buildIntent(JavaOnlyMap.of("action", "a", "category", "c", "packageName", "d.v", "type", "text/plain", "data", "x://y", "flags", 4))
    assertEquals(listOf("a", setOf("c"), "d.v", "text/plain", "x://y", 4),
        listOf(intent.action, intent.categories, intent.`package`, intent.type, intent.dataString, intent.flags))

    // Setting params alone does not enter picture-in-picture; only enterPictureInPictureMode makes
    // isInPictureInPictureMode true.
    ui { app.setPictureInPictureParams(JavaOnlyMap.of("title", "T")) }
    assertFalse(app.isInPictureInPictureMode())
    ui { app.enterPictureInPictureMode(JavaOnlyMap.of("aspectRatio", JavaOnlyMap.of("width", 4, "height", 3))) }
    assertTrue(app.isInPictureInPictureMode())
  }

  @Test
  fun settingsSecure() {
    // Values are written through Settings.Secure into Robolectric's content resolver, then read
    // back by the module.
    val resolver = host.contentResolver
    Settings.Secure.putString(resolver, "s", "text")
    Settings.Secure.putInt(resolver, "i", 7)
    // 1L shl 40 is 1099511627776, beyond the Int range, so the long getter is checked not to
    // narrow it; it arrives as an exact Double.
    Settings.Secure.putLong(resolver, "l", 1L shl 40)
    Settings.Secure.putFloat(resolver, "f", 1.5f)
    assertEquals("text", app.getStringFromSettingsSecure("s"))
    assertNull(app.getStringFromSettingsSecure("none"))
    assertEquals(listOf(7.0, (1L shl 40).toDouble(), 1.5),
        listOf(app.getIntFromSettingsSecure("i", 0.0), app.getLongFromSettingsSecure("l", 0.0), app.getFloatFromSettingsSecure("f", 0.0)))
    // Keys with no value return the default passed in, given and returned as Double.
    assertEquals(listOf(3.0, 4.0, 0.5),
        listOf(app.getIntFromSettingsSecure("none", 3.0), app.getLongFromSettingsSecure("none", 4.0), app.getFloatFromSettingsSecure("none", 0.5)))
    // The uri for a key is the secure settings content uri with the key appended.
    assertEquals("content://settings/secure/s", app.getUriForFromSettingsSecure("s"))
  }
}
