/*
 * Declares the native module, registered as ReactNativeBlobData, that converts between byte
 * arrays, strings and blob data maps. Every conversion is blocking synchronous, so JavaScript
 * receives its result directly. Only releaseBlobData is asynchronous, and it returns nothing.
 */
package syrovan.reactnative.blobdata;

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

public abstract class NativeReactNativeBlobDataSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeBlobData";

  public NativeReactNativeBlobDataSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void releaseBlobData(ReadableMap data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap convertByteArrayToBlobData(ReadableArray data);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableArray convertBlobDataToByteArray(ReadableMap data);

  /**
   * The string conversions take the encoding name as a separate argument. The ones working with
   * byte arrays are not marked nullable, while the ones working with blob maps may return null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String convertByteArrayToString(ReadableArray value, String encoding);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray convertStringToByteArray(String value, String encoding);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String convertBlobDataToString(ReadableMap data, String encoding);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap convertStringToBlobData(String value, String encoding);
}
