/*
 * Declares the abstract contract for an HTTP server TurboModule keyed by serverId: start settles a
 * Promise, while stop, response, transfer and transferRange return nothing to JavaScript. Each
 * reply method takes both a serverId and a requestId.
 */
package syrovan.reactnative.httpserver;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeHttpServerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeHttpServer";

  public NativeReactNativeHttpServerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Blocking and nullable: the result goes straight to JavaScript and may be null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getIp();

  /**
   * port arrives as a double, as do statusCode, start and end below, because JavaScript numbers
   * are doubles.
   */
  @ReactMethod
  public abstract void start(String serverId, double port, Promise promise);

  @ReactMethod
  public abstract void stop(String serverId);

  @ReactMethod
  public abstract void response(String serverId, String requestId, double statusCode, String responseData,
      String responseValues);

  @ReactMethod
  public abstract void transfer(String serverId, String requestId, String filePath, String responseValues);

  @ReactMethod
  public abstract void transferRange(String serverId, String requestId, String filePath, String responseValues,
      double start, double end);
}
