import androidx.core.content.FileProvider
import com.facebook.react.PackageList
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.RuntimeEnvironment
import stubs.HostContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host context React Native would give the app's modules. */
fun host(): HostContext {
  // FileProvider keeps its roots per authority for the process; each Robolectric test has a new data directory
  (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  // Every package listed in PackageList is given to the host, as an app would register them.
  val application = RuntimeEnvironment.getApplication()
  return HostContext(application, PackageList(application).packages)
}

/**
 * The cast is unchecked: a wrong type only fails where the result is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> HostContext.module(name: String): T = getNativeModule(name) as T

/** JS's side of a promise: what it was resolved with, or the message it was rejected with. */
class JsPromise : Promise {
  /**
   * Counted down once on any settlement; a second settle cannot count it below zero.
   */
  private val done = CountDownLatch(1)
  /**
   * Written by whichever thread settles the promise and read on the test thread.
   */
  @Volatile var value: Any? = null
  @Volatile var error: String? = null

  /**
   * Returns this for chaining, and fails after the timeout instead of hanging the test.
   */
  fun await(seconds: Long = 10): JsPromise = apply { check(done.await(seconds, TimeUnit.SECONDS)) { "promise not settled" } }

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  /**
   * A rejection without a message still leaves error non-null, so a null error always means
   * resolved.
   */
  private fun fail(message: String?) { error = message ?: "rejected"; done.countDown() }
  override fun reject(code: String, message: String?) = fail(message)
  override fun reject(code: String, throwable: Throwable?) = fail(throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(message)
  override fun reject(throwable: Throwable) = fail(throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(throwable.message)
  /**
   * This overload has no message or throwable, so the code stands in as the error.
   */
  override fun reject(code: String, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(message)
  @Deprecated("Deprecated in Promise") override fun reject(message: String) = fail(message)
}
