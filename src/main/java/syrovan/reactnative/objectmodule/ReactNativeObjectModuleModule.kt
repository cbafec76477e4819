package syrovan.reactnative.objectmodule

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import java.util.UUID

@ReactModule(name = ReactNativeObjectModuleModule.NAME)
class ReactNativeObjectModuleModule(reactContext: ReactApplicationContext) :
  NativeReactNativeObjectModuleSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  val objects: HashMap<String, Any> = hashMapOf();

  fun resolve(objectId: String): Any? {
    return objects[objectId]
  }

  fun store(data: Any): String {
    var objectId = "object://${UUID.randomUUID()}"
    // Draws again until the key is unused, so store never overwrites an existing entry.
    while (objects.containsKey(objectId)) {
      objectId = "object://${UUID.randomUUID()}"
    }
    objects[objectId] = data
    return objectId
  }

  override fun release(objectId: String) {
    objects.remove(objectId)
  }

  companion object {
    const val NAME = "ReactNativeObjectModule"
  }
}
