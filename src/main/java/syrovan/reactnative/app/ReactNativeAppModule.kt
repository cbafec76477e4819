/*
 * Exposes to JavaScript, as the TurboModule registered under NAME, native control over the current
 * activity and the app: finishing, restarting, exiting, moving to the back, keeping the screen on,
 * picture-in-picture, and reading Settings.Secure values. Every activity operation looks up
 * reactApplicationContext.currentActivity when it is called and does nothing if none is attached.
 * The calls that change state are posted to the UI thread, so they return to JS before they take
 * effect. The picture-in-picture calls turn a JS map into PictureInPictureParams through
 * buildPictureInPictureParams, which uses buildIntent to make the broadcast Intent behind each
 * close or custom action.
 */
package syrovan.reactnative.app

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReactNativeAppModule.NAME)
class ReactNativeAppModule(reactContext: ReactApplicationContext) :
    NativeReactNativeAppSpec(reactContext) {

  override fun getName(): String = NAME

  /**
   * Task ids are Ints, and JS numbers arrive as Double, so the id is widened; 0.0 is returned when
   * no activity is attached.
   */
  override fun getCurrentActivityTaskId(): Double =
      reactApplicationContext.currentActivity?.taskId?.toDouble() ?: 0.0

  /**
   * Returns the simple class name, e.g. MainActivity, or null when no activity is attached.
   */
  override fun getCurrentActivityClassName(): String? =
      reactApplicationContext.currentActivity?.javaClass?.simpleName

  override fun finishActivity() {
      // Posted to the UI thread, so the JS call returns before the activity finishes; nothing
      // happens if no activity is attached.
      UiThreadUtil.runOnUiThread { reactApplicationContext.currentActivity?.finish() }
  }

  override fun finishAffinity() {
      // finishAffinity also finishes the activities below this one in the task that share its
      // affinity.
      UiThreadUtil.runOnUiThread { reactApplicationContext.currentActivity?.finishAffinity() }
  }

  override fun finishAndRemoveTask() {
      // Finishes the activity and removes its whole task from the recents list.
      UiThreadUtil.runOnUiThread { reactApplicationContext.currentActivity?.finishAndRemoveTask() }
  }

  override fun restartActivity() {
      UiThreadUtil.runOnUiThread {
        // The launching intent is read before finish, so a new instance starts with the same
        // action, data and extras while the old one is destroyed.
        reactApplicationContext.currentActivity?.apply {
          val intent: Intent = getIntent()
          finish()
          startActivity(intent)
        }
      }
  }

  override fun exitApp() {
      UiThreadUtil.runOnUiThread {
        // The activities are finished first, then System.exit ends the whole process, so nothing
        // after it in this block runs.
        reactApplicationContext.currentActivity?.apply {
          finishAffinity()
          System.exit(0)
        }
      }
  }

  override fun restartApp() {
      UiThreadUtil.runOnUiThread {
        // Looks up this package's launch intent, finishes the task's activities, starts the
        // launcher activity and then kills the process, so the relaunched activity comes up in a
        // new process.
        reactApplicationContext.currentActivity?.apply {
          val packageManager: PackageManager = reactApplicationContext.packageManager
          val packageName: String = reactApplicationContext.packageName
          val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
          finishAffinity()
          startActivity(intent)
          System.exit(0)
        }
      }
  }

  override fun moveTaskToBack() {
      // With false, the task moves back only if this is its root activity; otherwise the call has
      // no effect.
      UiThreadUtil.runOnUiThread { reactApplicationContext.currentActivity?.moveTaskToBack(false) }
  }

  override fun keepScreenOn(screenOn: Boolean) {
      UiThreadUtil.runOnUiThread {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible; clearing it returns control
        // to the normal screen timeout.
        reactApplicationContext.currentActivity?.window?.apply {
          if (screenOn) {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          } else {
            clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }
        }
      }
  }

  /**
   * Turns a JS map into an explicit or implicit Intent for the picture-in-picture broadcasts.
   * Every key is optional, and absent or null keys leave the Intent unchanged.
   */
  fun buildIntent(params: ReadableMap): Intent {
    val intent = Intent()
    if (params.hasKey("action")) {
      params.getString("action")?.let { intent.action = it }
    }
    if (params.hasKey("category")) {
      params.getString("category")?.let { intent.addCategory(it) }
    }
    // className counts only together with a non-empty packageName, which makes the Intent
    // explicit. A packageName without a className key only limits the Intent to that package. A
    // className that is present but empty sets neither.
    if (params.hasKey("packageName")) {
      val pn = params.getString("packageName")
      if (!pn.isNullOrEmpty()) {
        if (params.hasKey("className")) {
          val cn = params.getString("className")
          if (!cn.isNullOrEmpty()) {
            intent.setClassName(pn, cn)
          }
        } else {
          intent.setPackage(pn)
        }
      }
    }
    // e.g. "text/plain", "image/jpeg", "image/*", "video/*", "video/mp4", "audio/*", "audio/mp4", "audio/mpeg", application/rtf, ...
    if (params.hasKey("type")) {
      val type = params.getString("type")
      if (!type.isNullOrEmpty()) {
        intent.type = type
      }
    }
    // setDataAndType reuses the type set above, because setting data alone would clear it. The
    // type step must therefore run first.
    if (params.hasKey("data")) {
      params.getString("data")?.let { intent.setDataAndType(Uri.parse(it), intent.type) }
    }
    if (params.hasKey("flags")) {
      // Replaces all flags with the given integer rather than adding to them.
      intent.flags = params.getInt("flags")
    }
    if (params.hasKey("identifier")) {
      // The identifier only affects Intent equality, so PendingIntents built from otherwise equal
      // Intents stay separate; it is not delivered as data.
      params.getString("identifier")?.let { intent.identifier = it }
    }
    return intent
  }

  /**
   * Builds PictureInPictureParams from a JS map. Every key is optional, and a nested map that
   * lacks a required field is skipped without being reported.
   */
  fun buildPictureInPictureParams(params: ReadableMap): PictureInPictureParams {
    val builder = PictureInPictureParams.Builder()
    if (params.hasKey("aspectRatio")) {
      params.getMap("aspectRatio")?.apply {
        if (hasKey("width") and hasKey("height")) {
          val width = getInt("width")
          val height = getInt("height")
          // Width and height form a Rational, e.g. {width: 16, height: 9} gives 16/9.
          builder.setAspectRatio(Rational(width, height))
        }
      }
    }
    if (params.hasKey("expandedAspectRatio")) {
      params.getMap("expandedAspectRatio")?.apply {
        if (hasKey("width") && hasKey("height")) {
          val width = getInt("width")
          val height = getInt("height")
          builder.setExpandedAspectRatio(Rational(width, height))
        }
      }
    }
    if (params.hasKey("autoEnterEnabled")) {
      builder.setAutoEnterEnabled(params.getBoolean("autoEnterEnabled"))
    }
    if (params.hasKey("seamlessResizeEnabled")) {
      builder.setSeamlessResizeEnabled(params.getBoolean("seamlessResizeEnabled"))
    }
    if (params.hasKey("launchBounds")) {
      params.getMap("launchBounds")?.apply {
        // The non-short-circuit and checks all four keys. The rectangle becomes the source rect
        // hint, the area of the activity that the PiP animation starts from.
        if (hasKey("left") and hasKey("top") and hasKey("right") and hasKey("bottom")) {
          val left = getInt("left")
          val top = getInt("top")
          val right = getInt("right")
          val bottom = getInt("bottom")
          val launchBounds = Rect(left, top, right, bottom)
          builder.setSourceRectHint(launchBounds)
        }
      }
    }
    val context = reactApplicationContext
    if (params.hasKey("closeAction")) {
      val map = params.getMap("closeAction")
      if (map != null) {
        // A close action needs title, description, intent, pendingIntentRequestCode and
        // pendingIntentFlags, plus at least one of the three icon sources.
        val correct = map.hasKey("title") and
            map.hasKey("description") and
            (map.hasKey("icon") or map.hasKey("localIconFilePath") or map.hasKey("builtinIconId")) and
            map.hasKey("intent") and
            map.hasKey("pendingIntentRequestCode") and
            map.hasKey("pendingIntentFlags")
        if (correct) {
          var icon: Icon? = null
          // The icon sources are tried in the order icon, builtinIconId, localIconFilePath, and
          // each present one of the right type overwrites the result, so the last one wins. For
          // example, a numeric icon followed by a localIconFilePath that fails to decode ends as
          // null.
          if (map.hasKey("icon")) {
            val themeIcon = map.getType("icon") == ReadableType.Number
            if (themeIcon) {
              // A number is used as a resource id; a string is a file path whose image is decoded
              // into an adaptive bitmap icon.
              icon = Icon.createWithResource(context, map.getInt("icon"))
              Log.v("ReactNativeApp", "closeAction android.R.attr.* icon")
            } else if (map.getType("icon") == ReadableType.String) {
              icon = BitmapFactory.decodeFile(map.getString("icon"))?.let { Icon.createWithAdaptiveBitmap(it) }
              Log.v("ReactNativeApp", "closeAction local file icon")
            } else {
              Log.v("ReactNativeApp", "closeAction invalid icon type")
            }
          }
          if (map.hasKey("builtinIconId")) {
            if (map.getType("builtinIconId") == ReadableType.Number) {
              icon = Icon.createWithResource(context, map.getInt("builtinIconId"))
              Log.v("ReactNativeApp", "closeAction android.R.attr.* icon")
            }
          }
          if (map.hasKey("localIconFilePath")) {
            if (map.getType("localIconFilePath") == ReadableType.String) {
              icon =
                  BitmapFactory.decodeFile(map.getString("localIconFilePath"))?.let { Icon.createWithAdaptiveBitmap(it) }
              Log.v("ReactNativeApp", "closeAction local file icon")
            }
          }
          if (icon == null) {
            // Without a usable icon, the close action falls back to the platform close/cancel
            // drawable, whereas custom actions below are dropped.
            icon = Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel)
            Log.v("ReactNativeApp", "closeAction icon field miss")
          }
          // title, description and intent can still be null if their keys hold null; any null
          // skips the close action and only logs it.
          val title = map.getString("title")
          val description = map.getString("description")
          val intent = map.getMap("intent")
          val code = map.getInt("pendingIntentRequestCode")
          val flags = map.getInt("pendingIntentFlags")
          if (icon == null) {
            Log.v("ReactNativeApp", "closeAction icon is null")
          } else if (title == null) {
            Log.v("ReactNativeApp", "closeAction title is null")
          } else if (description == null) {
            Log.v("ReactNativeApp", "closeAction description is null")
          } else if (intent == null) {
            Log.v("ReactNativeApp", "closeAction intent is null")
          } else {
            // Pressing close sends the broadcast built by buildIntent through
            // PendingIntent.getBroadcast, with the request code and flags passed through
            // unchanged.
            builder.setCloseAction(
                RemoteAction(
                    icon,
                    title,
                    description,
                    PendingIntent.getBroadcast(context, code, buildIntent(intent), flags),
                ),
            )
            Log.v("ReactNativeApp", "setCloseAction")
          }
        } else {
          Log.v("ReactNativeApp", "closeAction fields miss")
        }
      } else {
        Log.v("ReactNativeApp", "closeAction not exists")
      }
    }
    // Each entry is checked like the close action. Entries that are null, lack fields or end with
    // no icon, title, description or intent are skipped silently, so the list can be shorter than
    // the array.
    if (params.hasKey("actions")) {
      params.getArray("actions")?.let {
        val remoteActions: MutableList<RemoteAction> = ArrayList()
        val n: Int = it.size()
        for (i in 0..< n) {
          val map = it.getMap(i)
          if (map != null) {
            val correct = (map.hasKey("icon") or map.hasKey("builtinIconId") or
                map.hasKey("localIconFilePath")) and
                map.hasKey("title") and
                map.hasKey("description") and
                map.hasKey("intent") and
                map.hasKey("pendingIntentRequestCode") and
                map.hasKey("pendingIntentFlags")
            if (correct) {
              // Uses the same icon order as the close action, with the last valid source winning,
              // but there is no fallback icon.
              var icon: Icon? = null
              if (map.hasKey("icon")) {
                val themeIcon = map.getType("icon") == ReadableType.Number
                if (themeIcon) {
                  icon = Icon.createWithResource(context, map.getInt("icon"))
                } else if (map.getType("icon") == ReadableType.String) {
                  icon =
                      BitmapFactory.decodeFile(map.getString("icon"))?.let { Icon.createWithAdaptiveBitmap(it) }
                }
              }
              if (map.hasKey("builtinIconId")) {
                if (map.getType("builtinIconId") == ReadableType.Number) {
                  icon = Icon.createWithResource(context, map.getInt("builtinIconId"))
                  Log.v("ReactNativeApp", "action android.R.attr.* icon")
                }
              }
              if (map.hasKey("localIconFilePath")) {
                if (map.getType("localIconFilePath") == ReadableType.String) {
                  icon =
                      BitmapFactory.decodeFile(map.getString("localIconFilePath"))?.let { Icon.createWithAdaptiveBitmap(it) }
                  Log.v("ReactNativeApp", "action local file icon")
                }
              }
              val title = map.getString("title")
              val description = map.getString("description")
              val intent = map.getMap("intent")
              val code = map.getInt("pendingIntentRequestCode")
              val flags = map.getInt("pendingIntentFlags")
              if (icon != null && title != null && description != null && intent != null) {
                remoteActions.add(
                    RemoteAction(
                        icon,
                        title,
                        description,
                        PendingIntent.getBroadcast(context, code, buildIntent(intent), flags),
                    ),
                )
                Log.v("ReactNativeApp", "setAction")
              }
            }
          }
        }
        // setActions runs whenever the key is present, even with an empty list when every entry
        // was skipped.
        builder.setActions(remoteActions)
      }
    }
    if (params.hasKey("subtitle")) {
      // A null subtitle or title is ignored, so the builder keeps its default.
      params.getString("subtitle")?.let { builder.setSubtitle(it) }
    }
    if (params.hasKey("title")) {
      params.getString("title")?.let { builder.setTitle(it) }
    }
    return builder.build()
  }

  override fun enterPictureInPictureMode(params: ReadableMap) {
      // The params are built inside the UI-thread block, so a bad map fails there rather than in
      // the JS call.
      UiThreadUtil.runOnUiThread {
        reactApplicationContext.currentActivity?.enterPictureInPictureMode(
            buildPictureInPictureParams(
                params,
            ),
        )
      }
  }

  override fun setPictureInPictureParams(params: ReadableMap) {
      // Updates the params without entering PiP, e.g. so autoEnterEnabled lets the activity enter
      // PiP by itself when the user leaves it.
      UiThreadUtil.runOnUiThread {
        reactApplicationContext.currentActivity?.setPictureInPictureParams(
            buildPictureInPictureParams(
                params,
            ),
        )
      }
  }

  /**
   * Read on the calling thread; false when no activity is attached.
   */
  override fun isInPictureInPictureMode(): Boolean =
      reactApplicationContext.currentActivity?.isInPictureInPictureMode() ?: false

  override fun isInMultiWindowMode(): Boolean =
      reactApplicationContext.currentActivity?.isInMultiWindowMode() ?: false

  /**
   * Returns null when the named setting does not exist.
   */
  override fun getStringFromSettingsSecure(name: String): String? =
      Settings.Secure.getString(reactApplicationContext.contentResolver, name)

  /**
   * Returns the content URI of the named setting as a string, without reading its value.
   */
  override fun getUriForFromSettingsSecure(name: String): String? =
      Settings.Secure.getUriFor(name)?.toString()

  /**
   * The JS default is truncated toward zero, e.g. 2.9 becomes 2. It is returned when the setting
   * is missing or not an integer, and the result is widened back to Double.
   */
  override fun getIntFromSettingsSecure(name: String, def: Double): Double =
      Settings.Secure.getInt(reactApplicationContext.contentResolver, name, def.toInt()).toDouble()

  override fun getLongFromSettingsSecure(name: String, def: Double): Double =
      Settings.Secure.getLong(reactApplicationContext.contentResolver, name, def.toLong()).toDouble()

  /**
   * The default is narrowed to Float and the result widened back, so e.g. 0.1 returns as about
   * 0.10000000149.
   */
  override fun getFloatFromSettingsSecure(name: String, def: Double): Double =
      Settings.Secure.getFloat(reactApplicationContext.contentResolver, name, def.toFloat()).toDouble()

  companion object {
    // Shared by the @ReactModule annotation, getName and ReactNativeAppPackage, so the module is
    // registered and found under one name.
    const val NAME = "ReactNativeApp"
  }
}
