/*
 * Drives the send-intent and installer modules against a Robolectric activity and checks the
 * intents they start. Each module call is followed by a read of the activity shadow's next started
 * intent, so calls and reads must alternate one to one. The host needs the activity resumed first;
 * after onHostDestroy a send is rejected. The main looper is idled after each installer call so
 * queued work has run before the started intent is read.
 */
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syrovan.reactnative.installer.ReactNativeInstallerModule
import syrovan.reactnative.sendintent.ReactNativeSendIntentModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IntentTest {
  private val host = host()
  /**
   * A fully set-up activity; onHostResume hands it to the host as the current activity.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * Calls sendIntent with a new JsPromise and blocks up to ten seconds until it settles; callers
   * inspect error for the rejection message.
   */
  private fun send(payload: JavaOnlyMap) =
      JsPromise().also { host.module<ReactNativeSendIntentModule>("ReactNativeSendIntent").sendIntent(payload, it) }.await()

  @Test
  fun sendIntentCarriesEverything() {
    host.onHostResume(activity)
    // The payload covers every key. The empty category and the extra with an empty key are
    // expected to be dropped, and each extra's value type decides its kind: boolean, double or
    // string.
    val payload = JavaOnlyMap.of("packageName", "d.v", "className", "d.v.MainActivity", "action", Intent.ACTION_SEND,
        "data", "https://example.org/a", "mimeType", "text/plain", "categories", JavaOnlyArray.of("c.one", ""),
        "extras", JavaOnlyArray.of(JavaOnlyMap.of("key", "b", "value", true), JavaOnlyMap.of("key", "n", "value", 2.5),
            JavaOnlyMap.of("key", "s", "value", "v"), JavaOnlyMap.of("key", "", "value", "skipped")),
        "flags", Intent.FLAG_ACTIVITY_NEW_TASK)
    assertNull(send(payload).error)
    val intent = shadowOf(activity).nextStartedActivity
    // flattenToShortString writes d.v.MainActivity as .MainActivity because the class lies inside
    // package d.v.
    assertEquals("d.v/.MainActivity", intent.component!!.flattenToShortString())
    assertEquals(listOf(Intent.ACTION_SEND, Uri.parse("https://example.org/a"), "text/plain", setOf("c.one")),
        listOf(intent.action, intent.data, intent.type, intent.categories))
    // hasExtra("") being false shows the empty-key extra was skipped.
    assertEquals(listOf(true, 2.5, "v", false), listOf(intent.getBooleanExtra("b", false), intent.getDoubleExtra("n", 0.0),
        intent.getStringExtra("s"), intent.hasExtra("")))
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)

    // With showChooser the started intent is a chooser around the real one, and chooserTitle
    // becomes its EXTRA_TITLE.
    assertNull(send(JavaOnlyMap.of("packageName", "d.v", "action", "a", "showChooser", true, "chooserTitle", "Pick")).error)
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Intent.ACTION_CHOOSER, "Pick"), listOf(chooser.action, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)))
    // With no className given, the wrapped target keeps its action and only the package.
    val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(listOf("a", "d.v"), listOf(target.action, target.`package`))

    // After destroy the host has no current activity, so the module rejects with this message and
    // starts nothing.
    host.onHostDestroy()
    assertEquals("Get Current Activity Failed", send(JavaOnlyMap.of("action", "a")).error)
  }

  @Test
  fun installerRequestsAndInstalls() {
    host.onHostResume(activity)
    val installer: ReactNativeInstallerModule = host.module("ReactNativeInstaller")
    // The module passes the shadow package manager's answer straight through, checked in both
    // states.
    shadowOf(host.packageManager).setCanRequestPackageInstalls(true)
    assertTrue(installer.canRequestPackageInstalls())
    shadowOf(host.packageManager).setCanRequestPackageInstalls(false)
    assertFalse(installer.canRequestPackageInstalls())

    // The settings screen opened is scoped to this app by a package: data URI.
    installer.requestPackageInstalls()
    shadowOf(Looper.getMainLooper()).idle()
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:d.v"), listOf(settings.action, settings.dataString))

    // A real file is needed because the installer shares it by content URI; the expected URI uses
    // the d.v.fileprovider authority with a files/ path.
    val apk = File(host.filesDir, "app.apk").apply { writeText("apk") }
    installer.installApk(apk.path)
    shadowOf(Looper.getMainLooper()).idle()
    val install = shadowOf(activity).nextStartedActivity
    // The viewer is granted only read access; flags must equal FLAG_GRANT_READ_URI_PERMISSION
    // exactly.
    assertEquals(listOf(Intent.ACTION_VIEW, "content://d.v.fileprovider/files/app.apk", "application/vnd.android.package-archive",
        Intent.FLAG_GRANT_READ_URI_PERMISSION), listOf(install.action, install.dataString, install.type, install.flags))
    // A path with no file behind it starts no activity, so nextStartedActivity stays null.
    installer.installApk(File(host.filesDir, "none.apk").path)
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowOf(activity).nextStartedActivity)
  }
}
