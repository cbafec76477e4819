// The start: React Native's part of starting the app "Syrovan" on Robolectric's application.
// The host context gets the app's PackageList, creates every module each package names and every
// view manager each package makes, and prints their names. Run it with the README's start command.
package example

import android.app.Application
import com.facebook.react.BaseReactPackage
import com.facebook.react.PackageList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HostContext

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    for ((reactPackage, started) in start(RuntimeEnvironment.getApplication())) {
      println(reactPackage)
      started.forEach { println("  $it") }
    }
  }

  companion object {
    /** Each package's name, with the modules and view managers it started. */
    fun start(application: Application): Map<String, List<String>> {
      val packages = PackageList(application).packages
      val host = HostContext(application, packages)
      return packages.associate { reactPackage ->
        val names = (reactPackage as? BaseReactPackage)?.getReactModuleInfoProvider()?.getReactModuleInfos()?.keys.orEmpty()
        reactPackage.javaClass.simpleName to
            names.sorted().map { "module " + host.getNativeModule(it)!!.name } +
            reactPackage.createViewManagers(host).map { "view manager " + it.name }
      }
    }
  }
}
