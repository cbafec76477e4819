/*
 * Declares the Java side of the ReactNativeMediaStore TurboModule, implemented by a subclass.
 * Methods that take a Promise return at once and report their outcome by resolving or rejecting
 * it. isExternalStorageManager and the thumbnail getter instead block JavaScript until they
 * return.
 */
package syrovan.reactnative.mediastore;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeMediaStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeMediaStore";

  public NativeReactNativeMediaStoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isExternalStorageManager();

  @ReactMethod
  public abstract void copyToPublicDirectoryAsync(String path, String mimetype, String name, Promise promise);

  @ReactMethod
  public abstract void copyToLocalFromContentUriAsync(String contentUri, String mimetype, String name, Promise promise);

  /**
   * paths is a JavaScript array read through ReadableArray, and overwrite is passed through
   * unchanged for the subclass to act on.
   */
  @ReactMethod
  public abstract void zipAsync(String zipPath, ReadableArray paths, boolean overwrite, Promise promise);

  @ReactMethod
  public abstract void getMediaStoreImagesAsync(Promise promise);

  @ReactMethod
  public abstract void getMediaStoreVideosAsync(Promise promise);

  /**
   * size and lastModified arrive as strings, so an implementation has to parse them itself.
   */
  @ReactMethod
  public abstract void saveMediaStoreImageAsync(String name, String mimetype, String size, String lastModified, Promise promise);

  @ReactMethod
  public abstract void saveMediaStoreVideoAsync(String name, String mimetype, String size, String lastModified, Promise promise);

  /**
   * This call blocks the JavaScript thread for its whole run. width and height arrive as
   * JavaScript numbers, and a null return reaches JavaScript as null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getMediaStoreVideoThumbnailBase64Data(String contentUri, double width, double height);

  @ReactMethod
  public abstract void deleteMediaStoreByContentUri(String contentUri, Promise promise);
}
