/*
 * Declares the abstract contract for a crypto TurboModule with four blocking methods, encrypting
 * and decrypting either a plain byte array or blob data passed as a map. Each takes keys, an
 * optional aad array and an algorithm name, and may return null; subclasses supply the bodies.
 */
package syrovan.reactnative.crypto;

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

public abstract class NativeReactNativeCryptoSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * React Native registers the module under this string and JavaScript looks it up by it, so
   * changing it breaks that lookup on the JavaScript side.
   */
  public static final String NAME = "ReactNativeCrypto";

  public NativeReactNativeCryptoSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Blocking synchronous, so the JavaScript thread waits for the whole operation and large inputs
   * stall it; the same holds for the other three methods.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray encryptByteArray(ReadableArray byteArray, ReadableArray keys, @Nullable ReadableArray aad, String algorithm);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap encryptBlobData(ReadableMap blobData, ReadableArray keys, @Nullable ReadableArray aad, String algorithm);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray decryptByteArray(ReadableArray byteArray, ReadableArray keys, @Nullable ReadableArray aad, String algorithm);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap decryptBlobData(ReadableMap blobData, ReadableArray keys, @Nullable ReadableArray aad, String algorithm);
}
