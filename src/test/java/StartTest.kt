/*
 * Starts every React package through example.Start and checks what each creates. Each of the 18
 * ReactNative packages yields one entry named after it without the Package suffix: a view manager
 * for the video view, and a module otherwise.
 */
import example.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun everyPackageCreatesItsModulesAndTheVideoViewManager() {
    val started = Start.start(RuntimeEnvironment.getApplication())
    val own = started.filterKeys { it.startsWith("ReactNative") }
    assertEquals(18, own.size)
    for ((reactPackage, names) in own) {
      val kind = if (reactPackage == "ReactNativeVideoViewPackage") "view manager" else "module"
      assertEquals(listOf("$kind ${reactPackage.removeSuffix("Package")}"), names)
    }
    assertTrue(started["MainReactPackage"]!!.containsAll(listOf("module BlobModule", "module Networking")))
  }
}
