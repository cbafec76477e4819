/*
 * Declares the Java side of the ReactNativeObjectModule TurboModule, whose single method, release,
 * is implemented by a subclass. It runs asynchronously, so JavaScript gets no result or error back
 * from it.
 */
package syrovan.reactnative.objectmodule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeReactNativeObjectModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeObjectModule";

  public NativeReactNativeObjectModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void release(String objectId);
}
