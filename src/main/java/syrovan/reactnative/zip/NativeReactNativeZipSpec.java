/*
 * Declares the abstract contract of the module registered as ReactNativeZip, whose four operations
 * each come in two forms: one takes and returns arrays, the other takes and returns maps. Every
 * method is synchronous, so the JavaScript caller blocks until the subclass returns, and a null
 * result reaches JavaScript as null.
 */
package syrovan.reactnative.zip;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeZipSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Must equal the module name the JavaScript side looks up, since getName reports it.
   */
  public static final String NAME = "ReactNativeZip";

  public NativeReactNativeZipSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * The array forms receive their input as a ReadableArray and return a WritableArray built by the
   * subclass.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableArray inflateByteArray(ReadableArray data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableArray deflateByteArray(ReadableArray data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableArray gzipByteArray(ReadableArray data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableArray ungzipByteArray(ReadableArray data);

  /**
   * The blob forms exchange maps instead, and the keys they read and write are defined by the
   * subclass.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap inflateBlobData(ReadableMap data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap deflateBlobData(ReadableMap data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap gzipBlobData(ReadableMap data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap ungzipBlobData(ReadableMap data);
}
