// The start: React Native's part of starting the app "Syrovan" on Robolectric's application.
// The host context gets the app's PackageList, creates every module each package names and every
// view manager each package makes, and prints their names. Run it with the README's start command.
package example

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
    val application = RuntimeEnvironment.getApplication()
    val packages = PackageList(application).packages
    val host = HostContext(application, packages)
    for (reactPackage in packages) {
      println(reactPackage.javaClass.simpleName)
      if (reactPackage is BaseReactPackage) {
        for (name in reactPackage.getReactModuleInfoProvider().getReactModuleInfos().keys.sorted()) {
          println("  module " + host.getNativeModule(name)!!.name)
        }
      }
      for (viewManager in reactPackage.createViewManagers(host)) {
        println("  view manager " + viewManager.name)
      }
    }
  }
}
