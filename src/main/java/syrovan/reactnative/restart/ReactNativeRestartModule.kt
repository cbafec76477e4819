/*
 * Lets JavaScript quit, relaunch or background the app, or keep its screen awake. Each call posts
 * its work to the UI thread against the current activity, does nothing when no activity is
 * attached, and returns nothing to the caller.
 */
package syrovan.reactnative.restart

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ReactNativeRestartModule.NAME)
class ReactNativeRestartModule(reactContext: ReactApplicationContext) :
  NativeReactNativeRestartSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  override fun exitApp() {
    reactApplicationContext.run {
      UiThreadUtil.runOnUiThread {
        currentActivity?.run {
          finishAffinity()
          // Ends the process only after finishAffinity has been called, so the activities are
          // finished before the process is killed.
          System.exit(0)
        }
      }
    }
  }
  
  override fun restartApp() {
    reactApplicationContext.run {
      UiThreadUtil.runOnUiThread {
        currentActivity?.let { activity ->
          val intent = packageManager.getLaunchIntentForPackage(packageName)
          activity.finishAffinity()
          activity.startActivity(intent)
          System.exit(0)
        }
      }
    }
  }

  override fun restartActivity() {
    UiThreadUtil.runOnUiThread {
      reactApplicationContext.currentActivity?.run {
        // Reuses the activity's own intent to recreate the same screen; unlike restartApp, the
        // process is left running.
        val intent = getIntent()
        finish()
        startActivity(intent)
      }
    }
  }

  override fun moveTaskToBack() {
    UiThreadUtil.runOnUiThread {
      reactApplicationContext.currentActivity?.run {
        // Passing false means the task is moved only when this activity is the root of its task.
        moveTaskToBack(false)
      }
    }
  }

  override fun keepScreenOn(screenOn: Boolean) {
    UiThreadUtil.runOnUiThread {
      reactApplicationContext.currentActivity?.window?.run {
        if (screenOn) {
          // The flag is set on this activity's window, so the screen stays on only while that
          // window is showing.
          addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
          clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      }
    }
  }

  companion object {
    const val NAME = "ReactNativeRestart"
  }
}
