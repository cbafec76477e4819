/*
 * Declares the Java side of the ReactNativeInfos TurboModule: a concrete subclass fills in each
 * abstract method, and React Native exposes them to JavaScript under NAME. Every method is
 * synchronous, so JavaScript blocks until the subclass returns its map or array.
 */
package syrovan.reactnative.infos;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeInfosSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript looks the module up by this name, and getName returns it, so changing it breaks
   * existing callers.
   */
  public static final String NAME = "ReactNativeInfos";

  public NativeReactNativeInfosSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getDeviceInfo();

  /**
   * The signature lets JavaScript pass a null packageName, and a null result reaches JavaScript as
   * null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap getPackageInfo(@Nullable String packageName);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getLocales();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getDefaultTimeZone();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getDefaultLocale();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getStorageInfo();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getCarrierInfo();

  /**
   * This method may return null, which JavaScript receives as null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract WritableMap getActiveNetworkTransport();
}
