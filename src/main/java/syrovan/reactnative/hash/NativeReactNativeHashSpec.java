/*
 * Declares the abstract contract for a hashing TurboModule whose three blocking methods digest a
 * string, a byte array or blob data under a named algorithm and return the digest as an array, or
 * null. Only the string form also takes an encoding for its contents.
 */
package syrovan.reactnative.hash;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeHashSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeHash";

  public NativeReactNativeHashSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Synchronous, so hashing large contents blocks the JavaScript thread until the digest is done.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray digestString(String algorithm, String contents, String encoding);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray digestByteArray(String algorithm, ReadableArray bytes);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray digestBlobData(String algorithm, ReadableMap blobData);
}
