/*
 * Gives JavaScript a TurboModule that checks for and requests permission to install packages from
 * unknown sources, and hands an APK file to the system installer. The permission check branches on
 * Android 8: newer versions ask the package manager about this app, and older versions read the
 * global secure setting. Both UI methods post their work to the main thread and need a foreground
 * activity. Without one, they return without doing anything.
 */
package syrovan.reactnative.installer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

import java.io.File

@ReactModule(name = ReactNativeInstallerModule.NAME)
class ReactNativeInstallerModule(reactContext: ReactApplicationContext)  : NativeReactNativeInstallerSpec(reactContext){

  companion object {
    /**
     * Shared with the package's getModule and module info, so the lookup name and the registered
     * name stay the same.
     */
    const val NAME = "ReactNativeInstaller"
  }

  override fun getName(): String {
    return NAME
  }

  override fun canRequestPackageInstalls(): Boolean {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return reactApplicationContext.getPackageManager().canRequestPackageInstalls()
    } else{
      // A missing setting falls back to 0, which counts as not allowed.
      return Settings.Secure.getInt(reactApplicationContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS,0) != 0
    }
  }

  override fun requestPackageInstalls(){
    UiThreadUtil.runOnUiThread(Runnable {
      val currentActivity = reactApplicationContext.getCurrentActivity()
      if (currentActivity != null) {
        // before Android 8 unknown sources is one switch in the security settings
        val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The package: data URI opens the toggle for this app alone rather than the general list
          // of apps.
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:"+reactApplicationContext.getPackageName()))
        } else {
          Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        currentActivity.startActivity(intent)
      }
    })
  }

  override fun installApk(apk: String) {
    val file = File(apk)
    // If the file is missing, the call does nothing and JavaScript receives no error.
    if(file.exists()){
      UiThreadUtil.runOnUiThread(Runnable {
        reactApplicationContext.currentActivity?.let {
          // The authority is the package name plus .fileprovider. The host app must declare a
          // FileProvider with that authority whose paths cover the file, or getUriForFile throws.
          val uri = FileProvider.getUriForFile(reactApplicationContext,reactApplicationContext.packageName + ".fileprovider", file)
          val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. setFlags replaces any flags
            // already set on the intent.
            setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          }
          it.startActivity(intent)
        }
      })
    }
  }
}
