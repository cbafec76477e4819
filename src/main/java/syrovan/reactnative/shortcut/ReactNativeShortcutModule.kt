/*
 * Exposes Android's ShortcutManager and this app's task list to JavaScript. Each bridge method
 * gets the system service from the React application context, passes its arguments on, and
 * converts the results into bridge values. Pin and dynamic shortcut requests build a VIEW intent
 * from a URI plus optional flags, identifier and target component, then attach an icon decoded
 * from a file path. Every shortcut query goes through toWritableArray, and every id-list call goes
 * through toStringList. The module keeps no state of its own; all shortcut state lives in the
 * system service.
 */
package syrovan.reactnative.shortcut

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReactNativeShortcutModule.NAME)
class ReactNativeShortcutModule(reactContext: ReactApplicationContext) :
  NativeReactNativeShortcutSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  /**
   * Scans this app's own tasks and brings forward the first one whose base intent identifier
   * equals the argument. It returns false when no task matches.
   */
  override fun moveTaskToFront(baseIntentIdentifier: String): Boolean {
    val appTasks = reactApplicationContext.getSystemService(ActivityManager::class.java).appTasks
    for (task in appTasks) {
      // String equality is used here, so a task whose base intent has a null identifier never
      // matches the non-null argument.
      if (baseIntentIdentifier == task.taskInfo.baseIntent.identifier) {
        task.moveToFront()
        return true
      }
    }
    return false
  }

  override fun isRequestPinShortcutSupported(): Boolean {
    return reactApplicationContext.getSystemService(ShortcutManager::class.java).isRequestPinShortcutSupported
  }

  /**
   * Builds a shortcut and asks the launcher to pin it. The returned Boolean is the system's answer
   * to the request. It returns false early, before anything is requested, if a given icon path
   * cannot be decoded.
   */
  override fun requestPinShortcut(
    shortcutId: String,
    uri: String,
    name: String,
    icon: String?,
    adaptiveIcon: String?,
    intentFlags: Double?,
    intentIdentifier: String?,
    intentPackageName: String?,
    intentClassName: String?
  ): Boolean {
    val shortcutManager = reactApplicationContext.getSystemService(ShortcutManager::class.java)
    val builder = ShortcutInfo.Builder(reactApplicationContext, shortcutId).setShortLabel(name)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    // Flags arrive from JavaScript as a Double and are truncated to Int, so 3.7 becomes 3.
    if (intentFlags != null) {
      intent.flags = intentFlags.toInt()
    }
    // An empty identifier is treated like null, which leaves the intent without an identifier.
    if (intentIdentifier != null && intentIdentifier != "") {
      intent.identifier = intentIdentifier
    }
    // With a non-empty package, a non-empty class name targets that exact component and a null
    // class name restricts the intent to the package. An empty class name sets neither, so the
    // intent stays implicit.
    if (intentPackageName != null && intentPackageName != "") {
      if (intentClassName != null) {
        if (intentClassName != "") {
          intent.setClassName(intentPackageName, intentClassName)
        }
      } else {
        intent.`package` = intentPackageName
      }
    }
    builder.setIntent(intent)
    icon?.let {
      // If decodeFile returns null for the given path, the whole request returns false and nothing
      // is pinned.
      builder.setIcon(Icon.createWithBitmap(BitmapFactory.decodeFile(it) ?: return false))
    }
    adaptiveIcon?.let {
      // When both paths are given, this later setIcon replaces the plain icon, but both files must
      // still decode.
      builder.setIcon(Icon.createWithAdaptiveBitmap(BitmapFactory.decodeFile(it) ?: return false))
    }
    val shortcutInfo = builder.build()
    val resultIntent = shortcutManager.createShortcutResultIntent(shortcutInfo)
    // Wraps the system's result intent in an immutable broadcast PendingIntent so the system can
    // send it back for the pin request; request code 0 is used for every shortcut.
    val pendingIntent = PendingIntent.getBroadcast(
      reactApplicationContext,
      0,
      resultIntent,
      PendingIntent.FLAG_IMMUTABLE
    )
    return shortcutManager.requestPinShortcut(
      shortcutInfo,
      pendingIntent.intentSender
    )
  }

  override fun getPinnedShortcuts(): WritableArray {
    val shortcuts = reactApplicationContext.getSystemService(ShortcutManager::class.java).pinnedShortcuts
    return toWritableArray(shortcuts)
  }

  /**
   * Turns each ShortcutInfo into a map with fixed keys, keeping list order; an empty list gives an
   * empty array. Labels and uri may be null.
   */
  fun toWritableArray(shortcutInfos: List<ShortcutInfo>): WritableArray {
    val resultArray = Arguments.createArray();
    for (shortcutInfo in shortcutInfos) {
      val item = Arguments.createMap()
      item.putString("shortcutId", shortcutInfo.id)
      item.putString("shortLabel", shortcutInfo.shortLabel?.toString())
      item.putString("longLabel", shortcutInfo.longLabel?.toString())
      item.putBoolean("isCached", shortcutInfo.isCached)
      item.putBoolean("hasKeyFieldsOnly", shortcutInfo.hasKeyFieldsOnly())
      // The timestamp is a Long in milliseconds and is sent as a Double because the bridge maps
      // have no long setter.
      item.putDouble("lastChangedTimestamp", shortcutInfo.lastChangedTimestamp.toDouble())
      item.putBoolean("isDynamic", shortcutInfo.isDynamic)
      item.putBoolean("isEnabled", shortcutInfo.isEnabled)
      item.putBoolean("isImmutable", shortcutInfo.isImmutable)
      item.putBoolean("isPinned", shortcutInfo.isPinned)
      item.putBoolean("isDeclaredInManifest", shortcutInfo.isDeclaredInManifest)
      // Only the intent's data URI is exported, so a shortcut with no intent or no data gives a
      // null uri.
      val intent = shortcutInfo.intent
      item.putString("uri", intent?.dataString)
      resultArray.pushMap(item)
    }
    return resultArray
  }

  /**
   * Drops null entries and empty strings but keeps duplicates, so ["a", "", null, "a"] becomes
   * ["a", "a"].
   */
  fun toStringList(stringList: ReadableArray): List<String> {
    val mutableList = mutableListOf<String>()
    for (i in 0 until stringList.size()) {
      stringList.getString(i)?.let {
        if (it != "") {
          mutableList.add(it)
        }
      }
    }
    return mutableList
  }

  override fun disableShortcuts(shortcutIds: ReadableArray) {
    val list = toStringList(shortcutIds)
    // The system call is skipped when no usable ids remain, for example for [] or [""]. The enable
    // and remove methods below use the same guard.
    if (list.count() > 0) {
      reactApplicationContext.getSystemService(ShortcutManager::class.java).disableShortcuts(list)
    }
  }

  override fun enableShortcuts(shortcutIds: ReadableArray) {
    val list = toStringList(shortcutIds)
    if (list.count() > 0) {
      reactApplicationContext.getSystemService(ShortcutManager::class.java).enableShortcuts(list)
    }
  }

  override fun getShortcuts(matchFlags: Double): WritableArray {
    // matchFlags arrives as a Double and is truncated to the Int bitmask that getShortcuts takes.
    val shortcuts = reactApplicationContext.getSystemService(ShortcutManager::class.java).getShortcuts(matchFlags.toInt())
    return toWritableArray(shortcuts)
  }

  override fun getManifestShortcuts(): WritableArray {
    val shortcuts = reactApplicationContext.getSystemService(ShortcutManager::class.java).manifestShortcuts
    return toWritableArray(shortcuts)
  }

  /**
   * Builds the intent exactly as requestPinShortcut does and adds an optional long label. Unlike
   * the pin path, an icon file that fails to decode is skipped and the shortcut is still pushed
   * without it. The adaptive icon again wins when both icons decode.
   */
  override fun pushDynamicShortcut(
    shortcutId: String,
    uri: String,
    shortLabel: String,
    longLabel: String?,
    icon: String?,
    adaptiveIcon: String?,
    intentFlags: Double?,
    intentIdentifier: String?,
    intentPackageName: String?,
    intentClassName: String?
  ) {
    val builder = ShortcutInfo.Builder(reactApplicationContext, shortcutId).setShortLabel(shortLabel)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    if (intentFlags != null) {
      intent.flags = intentFlags.toInt()
    }
    if (intentIdentifier != null && intentIdentifier != "") {
      intent.identifier = intentIdentifier
    }
    if (intentPackageName != null && intentPackageName != "") {
      if (intentClassName != null) {
        if (intentClassName != "") {
          intent.setClassName(intentPackageName, intentClassName)
        }
      } else {
        intent.`package` = intentPackageName
      }
    }
    builder.setIntent(intent)
    if (longLabel != null) {
      builder.setLongLabel(longLabel)
    }
    icon?.let {
      BitmapFactory.decodeFile(it)?.let { bitmap -> builder.setIcon(Icon.createWithBitmap(bitmap)) }
    }
    adaptiveIcon?.let {
      BitmapFactory.decodeFile(it)?.let { bitmap -> builder.setIcon(Icon.createWithAdaptiveBitmap(bitmap)) }
    }
    // Publishes the shortcut as dynamic, or updates the existing shortcut with the same id.
    reactApplicationContext.getSystemService(ShortcutManager::class.java).pushDynamicShortcut(builder.build())
  }

  override fun getDynamicShortcuts(): WritableArray {
    val shortcuts = reactApplicationContext.getSystemService(ShortcutManager::class.java).dynamicShortcuts
    return toWritableArray(shortcuts)
  }

  override fun removeDynamicShortcuts(shortcutIds: ReadableArray) {
    val list = toStringList(shortcutIds)
    if (list.count() > 0) {
      reactApplicationContext.getSystemService(ShortcutManager::class.java).removeDynamicShortcuts(list)
    }
  }

  override fun removeLongLivedShortcuts(shortcutIds: ReadableArray) {
    val list = toStringList(shortcutIds)
    if (list.count() > 0) {
      reactApplicationContext.getSystemService(ShortcutManager::class.java).removeLongLivedShortcuts(list)
    }
  }

  override fun removeAllDynamicShortcuts() {
    reactApplicationContext.getSystemService(ShortcutManager::class.java).removeAllDynamicShortcuts()
  }

  override fun getIconMaxHeight(): Double {
    // The icon size limit is an Int pixel value, converted to Double for the bridge;
    // getIconMaxWidth does the same.
    return reactApplicationContext.getSystemService(ShortcutManager::class.java).iconMaxHeight.toDouble()
  }

  override fun getIconMaxWidth(): Double {
    return reactApplicationContext.getSystemService(ShortcutManager::class.java).iconMaxWidth.toDouble()
  }

  override fun isRateLimitingActive(): Boolean {
    return reactApplicationContext.getSystemService(ShortcutManager::class.java).isRateLimitingActive
  }

  companion object {
    /**
     * JavaScript uses this key to find the module, and the package compares against it to decide
     * which module to create.
     */
    const val NAME = "ReactNativeShortcut"
  }
}
