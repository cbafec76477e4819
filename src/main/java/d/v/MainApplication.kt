/*
 * Serves as the app's Application: onCreate loads React Native, and the ReactHost is created only
 * on first access, from the application context and the packages listed by PackageList.
 */
package d.v

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {},
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
