/*
 * Checks the shortcut module against Robolectric's ShortcutManager and ActivityManager shadows.
 * Shortcuts pushed or pinned through the module are read back through the module's getters, as
 * maps keyed by shortcutId. They are also read directly from ShortcutManager to inspect the intent
 * each one carries. The manager is fetched once per test so its shadow can be set for pin support
 * and icon limits. The last test gives the activity manager one app task and matches it by intent
 * identifier.
 */
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import syrovan.reactnative.shortcut.ReactNativeShortcutModule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
  private val host = host()
  private val shortcuts: ReactNativeShortcutModule = host.module("ReactNativeShortcut")
  private val manager = host.getSystemService(ShortcutManager::class.java)
  /**
   * An 8 by 8 PNG on disk, passed to pushDynamicShortcut as a file path.
   */
  private val icon = File(host.cacheDir, "icon.png").apply {
    outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
  }.path

  /**
   * Keeps only each shortcutId, in the order the module returned them.
   */
  private fun ids(array: WritableArray) = array.toArrayList().map { (it as ReadableMap).getString("shortcutId") }

  @Test
  fun dynamicShortcuts() {
    // Flags cross the bridge as a double and must arrive on the intent as the int
    // FLAG_ACTIVITY_NEW_TASK. id-a becomes the intent identifier, and d.v with d.v.MainActivity
    // becomes the component. b passes the icon one argument later than a.
    shortcuts.pushDynamicShortcut("a", "syrovan://a", "A", "Long A", icon, null,
        Intent.FLAG_ACTIVITY_NEW_TASK.toDouble(), "id-a", "d.v", "d.v.MainActivity")
    shortcuts.pushDynamicShortcut("b", "syrovan://b", "B", null, null, icon, null, null, "d.v", null)
    val listed = shortcuts.getDynamicShortcuts().toArrayList().map { it as ReadableMap }
    assertEquals(listOf("a", "b"), listed.map { it.getString("shortcutId") })
    assertEquals(listOf("A", "Long A", "syrovan://a", true),
        listOf("shortLabel", "longLabel", "uri").map { listed[0].getString(it) } + listed[0].getBoolean("isDynamic"))
    // Destructuring takes the first two intents in the manager's order, a then b.
    val (a, b) = manager.dynamicShortcuts.map { it.intent!! }
    assertEquals(listOf(Intent.ACTION_VIEW, Intent.FLAG_ACTIVITY_NEW_TASK, "id-a", "d.v.MainActivity"),
        listOf(a.action, a.flags, a.identifier, a.component!!.className))
    // With no class name, b's intent names only the package and has no component.
    assertEquals(listOf("d.v", null), listOf(b.`package`, b.component))

    shortcuts.removeDynamicShortcuts(JavaOnlyArray.of("a"))
    assertEquals(listOf("b"), ids(shortcuts.getDynamicShortcuts()))
    // Robolectric's ShortcutManager removes no dynamic shortcut as long-lived
    shortcuts.removeLongLivedShortcuts(JavaOnlyArray.of("b", ""))
    // Pushed with just id, uri and short label; removeAllDynamicShortcuts then clears it along
    // with b.
    shortcuts.pushDynamicShortcut("c", "syrovan://c", "C", null, null, null, null, null, null, null)
    shortcuts.removeAllDynamicShortcuts()
    assertEquals(0, shortcuts.getDynamicShortcuts().size())
  }

  @Test
  fun pinnedManifestAndManagerFacts() {
    assertTrue(shortcuts.isRequestPinShortcutSupported())
    // The call returns true, and the shadow pins at once, so p is listed right after.
    assertTrue(shortcuts.requestPinShortcut("p", "syrovan://p", "P", null, null, null, null, null, null))
    assertEquals(listOf("p"), ids(shortcuts.getPinnedShortcuts()))
    // Robolectric's ShortcutManager keeps a disabled pinned shortcut listed, with its flags as they were
    shortcuts.disableShortcuts(JavaOnlyArray.of("p", ""))
    shortcuts.enableShortcuts(JavaOnlyArray.of("p"))
    assertEquals(listOf("p"), ids(shortcuts.getPinnedShortcuts()))
    shortcuts.pushDynamicShortcut("d", "syrovan://d", "D", null, null, null, null, null, null, null)
    // Match flags are ORed and sent as a double; the result is compared as a set because its order
    // is not asserted.
    assertEquals(setOf("p", "d"), ids(shortcuts.getShortcuts((ShortcutManager.FLAG_MATCH_PINNED or ShortcutManager.FLAG_MATCH_DYNAMIC).toDouble())).toSet())
    assertEquals(listOf("d"), ids(shortcuts.getShortcuts(ShortcutManager.FLAG_MATCH_DYNAMIC.toDouble())))
    // No manifest shortcuts exist for this app, so the list is empty.
    assertEquals(0, shortcuts.getManifestShortcuts().size())
    shadowOf(manager).setIsRequestPinShortcutSupported(false)
    assertFalse(shortcuts.isRequestPinShortcutSupported())
    shadowOf(manager).setIconMaxWidth(96)
    shadowOf(manager).setIconMaxHeight(48)
    // Icon limits set on the shadow come back as doubles.
    assertEquals(listOf(96.0, 48.0), listOf(shortcuts.getIconMaxWidth(), shortcuts.getIconMaxHeight()))
    // With no setup, rate limiting is reported as inactive.
    assertFalse(shortcuts.isRateLimitingActive())
  }

  @Test
  fun moveTaskToFront() {
    val task = ShadowAppTask.newInstance()
    // The base intent's identifier t1 is what moveTaskToFront matches against.
    shadowOf(task).setTaskInfo(ActivityManager.RecentTaskInfo().apply { baseIntent = Intent().setIdentifier("t1") })
    shadowOf(host.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
    // An unknown identifier returns false and leaves the task unmoved.
    assertFalse(shortcuts.moveTaskToFront("none"))
    assertFalse(shadowOf(task).hasMovedToFront())
    assertTrue(shortcuts.moveTaskToFront("t1"))
    assertTrue(shadowOf(task).hasMovedToFront())
  }
}
