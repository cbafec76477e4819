/*
 * Turns a JavaScript payload map into an Android Intent and starts it from the current activity,
 * settling the promise. Each field is used only when it is present and non-empty, in this order:
 * target, action, data, identifier, MIME type, categories, extras, flags. The promise resolves
 * with null once the launch call returns; it rejects when there is no activity or when any step
 * throws.
 */
package syrovan.reactnative.sendintent

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReactNativeSendIntentModule.NAME)
class ReactNativeSendIntentModule(reactContext: ReactApplicationContext) :
  NativeReactNativeSendIntentSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  override fun sendIntent(payload: ReadableMap, promise: Promise) {
    val currentActivity = reactApplicationContext.currentActivity

    if (currentActivity == null) {
      promise.reject("Error", "Get Current Activity Failed")
      return
    }

    try {
      val intent = Intent()

      val packageName = payload.getString("packageName")
      if (packageName != null && packageName != "") {
        val className = payload.getString("className")
        // A non-empty className targets one exact component. An empty className sets neither the
        // class nor the package. A missing className limits the intent to the package only.
        if (className != null) {
          if (className != "") {
            intent.setClassName(packageName, className)
          }
        } else {
          intent.setPackage(packageName)
        }
      }

      val action = payload.getString("action")
      if (action != null && action != "") {
        intent.action = action
      }

      val data = payload.getString("data")
      if (data != null && data != "") {
        intent.data = Uri.parse(data)
      }

      val identifier = payload.getString("identifier")
      if (identifier != null && identifier != "") {
        intent.identifier = identifier
      }

      val mimeType = payload.getString("mimeType")
      if (mimeType != null && mimeType != "") {
        // setDataAndType keeps the URI set above while adding the type, so this step has to come
        // after data.
        intent.setDataAndType(intent.data, mimeType)
      }

      val categories = payload.getArray("categories")
      if (categories != null) {
        // An empty array gives the range 0..-1, so the loop does not run.
        for (i in 0..categories.size() - 1) {
          val category = categories.getString(i)
          if (category != "") {
            intent.addCategory(category)
          }
        }
      }

      val extras: ReadableArray? = payload.getArray("extras")
      if (extras != null) {
        for (i in 0..extras.size() - 1) {
          val bundle = extras.getMap(i)
          if (bundle != null) {
            val key = bundle.getString("key")
            if (key != null && key != "") {
              val type = bundle.getType("value")
              // Numbers are read as doubles, so a value of 5 is put as the extra 5.0 rather than
              // an Int. Values of any other type, such as null, maps or arrays, are skipped.
              when (type) {
                ReadableType.Boolean -> {
                  intent.putExtra(key, bundle.getBoolean("value"))
                }
                ReadableType.Number -> {
                  intent.putExtra(key, bundle.getDouble("value"))
                }
                ReadableType.String -> {
                  intent.putExtra(key, bundle.getString("value"))
                }
                else -> {}
              }
            }
          }
        }
      }

      if (payload.hasKey("flags") && payload.getType("flags") == ReadableType.Number) {
        // This replaces all existing flags instead of adding to them.
        intent.flags = payload.getInt("flags")
      }

      if (payload.hasKey("showChooser")) {
        if (payload.getBoolean("showChooser")) {
          // A showChooser of false starts the intent the same way as when the key is absent.
          currentActivity.startActivity(Intent.createChooser(intent, payload.getString("chooserTitle")))
        } else {
          currentActivity.startActivity(intent)
        }
      } else {
        currentActivity.startActivity(intent)
      }

      promise.resolve(null)
    } catch (e: Exception) {
      e.printStackTrace()
      promise.reject("Error", e.message)
    }
  }

  companion object {
    const val NAME = "ReactNativeSendIntent"
  }
}
