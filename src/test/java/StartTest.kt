import com.facebook.react.BaseReactPackage
import com.facebook.react.PackageList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HostContext

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun everyPackageCreatesItsModulesAndTheVideoViewManager() {
    val application = RuntimeEnvironment.getApplication()
    val packages = PackageList(application).packages
    val host = HostContext(application, packages)
    assertEquals(19, packages.size)
    val names = packages.filterIsInstance<BaseReactPackage>()
        .flatMap { it.getReactModuleInfoProvider().getReactModuleInfos().keys }
    for (name in names) assertEquals(name, host.getNativeModule(name)!!.name)
    assertTrue(names.containsAll(listOf("BlobModule", "ReactNativeApp", "ReactNativeHttp", "ReactNativeZip")))
    assertEquals(listOf("ReactNativeVideoView"),
        packages.flatMap { it.createViewManagers(host) }.map { it.name }.filter { it.startsWith("ReactNative") })
  }
}
