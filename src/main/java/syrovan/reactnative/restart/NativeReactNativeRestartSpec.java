/*
 * Declares the Java side of the ReactNativeRestart TurboModule for a subclass to implement. Every
 * method is an asynchronous void call, so JavaScript receives no return value and cannot observe
 * success or failure.
 */
package syrovan.reactnative.restart;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeReactNativeRestartSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeRestart";

  public NativeReactNativeRestartSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void restartApp();

  @ReactMethod
  public abstract void restartActivity();

  @ReactMethod
  public abstract void exitApp();

  @ReactMethod
  public abstract void moveTaskToBack();

  /**
   * active is a JavaScript boolean passed through unchanged to the subclass.
   */
  @ReactMethod
  public abstract void keepScreenOn(boolean active);
}
