// Stand-in for React Native's native host (ReactHost with Hermes, JSI, TurboModuleManager and Fabric),
// which cannot run on a JVM: a bridgeless ReactApplicationContext that creates the modules of a package
// list on first request, as the TurboModuleManager does, and plays JS's side of events: each device event
// (RCTDeviceEventEmitter.emit) and each view event (the event dispatcher) is recorded in `events` and
// handed to `jsListener` on React Native's JS queue thread.
package stubs

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.lang.reflect.Proxy
import java.util.Collections

class HostContext(context: Context, private val packages: List<ReactPackage>) :
    ReactApplicationContext(context), EventDispatcherProvider {

  private val modules = LinkedHashMap<String, NativeModule>()

  /** What JS received, in order: the event's name and its data. */
  val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList())

  /** JS's handler of events, run on the JS queue thread. */
  @Volatile var jsListener: ((String, Any?) -> Unit)? = null

  init {
    // the feature flags without their C++ side
    ReactNativeFeatureFlagsForTests.setUp()
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())
    initializeMessageQueueThreads(
        ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it })
  }

  private fun toJS(name: String, data: Any?) {
    events.add(name to data)
    jsListener?.let { listener -> jsMessageQueueThread!!.runOnQueue { listener(name, data) } }
  }

  /** The names of the events JS received so far. */
  fun eventNames(): List<String> = synchronized(events) { events.map { it.first } }

  @Synchronized
  override fun getNativeModule(moduleName: String): NativeModule? =
      modules[moduleName]
          ?: packages.firstNotNullOfOrNull { it.getModule(moduleName, this) }?.also { modules[moduleName] = it }

  @Suppress("UNCHECKED_CAST")
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? {
    val name = nativeModuleInterface.getAnnotation(ReactModule::class.java)?.name
        ?: nativeModuleInterface.getField("NAME").get(null) as String
    return getNativeModule(name) as T?
  }

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
      getNativeModule(nativeModuleInterface) != null

  @Synchronized override fun getNativeModules(): Collection<NativeModule> = ArrayList(modules.values)

  /**
   * A proxy instead of a real JS module: emit records the event and hands it to jsListener rather
   * than reaching a JS runtime.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { proxy, method, args ->
        when (method.name) {
          "emit" -> toJS(args[0] as String, args.getOrNull(1))
          "toString" -> jsInterface.name
          "hashCode" -> System.identityHashCode(proxy)
          "equals" -> proxy === args[0]
        }
        null
      } as T

  private val eventDispatcher =
      object : EventDispatcher {
        private val emitter =
            object : RCTModernEventEmitter {
              override fun receiveEvent(
                  surfaceId: Int,
                  targetTag: Int,
                  eventName: String,
                  canCoalesceEvent: Boolean,
                  customCoalesceKey: Int,
                  params: WritableMap?,
                  category: Int
              ) = toJS(eventName, params)

              override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?) =
                  toJS(eventName, params)

              @Deprecated("Deprecated in RCTEventEmitter")
              override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) =
                  toJS(eventName, params)

              @Deprecated("Deprecated in RCTEventEmitter")
              override fun receiveTouches(
                  eventName: String,
                  touches: com.facebook.react.bridge.WritableArray,
                  changedIndices: com.facebook.react.bridge.WritableArray
              ) = Unit
            }

        // Events are delivered at once, without the batching and coalescing of React Native's
        // dispatcher; listeners added here are never called, and touch events are dropped.
        override fun dispatchEvent(event: Event<*>) = event.dispatchModern(emitter)
        override fun dispatchAllEvents() = Unit
        override fun addListener(listener: EventDispatcherListener) = Unit
        override fun removeListener(listener: EventDispatcherListener) = Unit
        override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
        override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
        override fun onCatalystInstanceDestroyed() = Unit
      }

  override fun getEventDispatcher(): EventDispatcher = eventDispatcher

  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("bridgeless")
  override fun hasActiveCatalystInstance() = false
  /**
   * Stays true for the whole life of this context, even after destroy, unlike a real host, which
   * reports whether its instance is still live.
   */
  override fun hasActiveReactInstance() = true
  override fun hasCatalystInstance() = false
  override fun hasReactInstance() = true
  override fun isBridgeless() = true

  override fun destroy() = getNativeModules().forEach { it.invalidate() }

  override fun handleException(e: Exception) = throw RuntimeException(e)

  /**
   * Null where a running bridgeless host gives the JSI runtime holder, the call invoker and the
   * Fabric UI manager; registerSegment never runs its callback.
   */
  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null
  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null
  override fun getFabricUIManager(): UIManager? = null
  override fun getSourceURL(): String? = null
  override fun registerSegment(segmentId: Int, path: String, callback: com.facebook.react.bridge.Callback) = Unit
}
