/*
 * Declares the abstract contract for an HTTP TurboModule with a single asynchronous request method
 * whose outcome reaches JavaScript only through its Promise; subclasses supply the body.
 */
package syrovan.reactnative.http;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeHttpSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeHttp";

  public NativeReactNativeHttpSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * The three timeouts arrive as double because JavaScript numbers are doubles; nullable arguments
   * arrive as null when omitted, and the promise must be settled exactly once.
   */
  @ReactMethod
  public abstract void request(String method, String url, ReadableMap headers,
      @Nullable ReadableMap body, double timeout, double connectTimeout, double readTimeout, boolean useCookieJar,
      @Nullable String filePath, @Nullable String responseType, @Nullable String expectedContentType,
      boolean followRedirects, @Nullable ReadableMap callbackIds, boolean autoCancel, boolean isTransferEncodingChunked, Promise promise);
}
