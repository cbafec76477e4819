/*
 * Declares the native module, registered under the name ReactNativeApp, that gives JavaScript
 * control over the app, its activity, its task and picture-in-picture. Subclasses implement every
 * method. The methods marked blocking synchronous return their result directly to the JavaScript
 * caller. The others return void.
 */
package syrovan.reactnative.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeAppSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this name, which JavaScript uses to look the module up.
   */
  public static final String NAME = "ReactNativeApp";

  public NativeReactNativeAppSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void exitApp();

  @ReactMethod
  public abstract void restartApp();

  @ReactMethod
  public abstract void enterPictureInPictureMode(ReadableMap options);

  @ReactMethod
  public abstract void setPictureInPictureParams(ReadableMap params);

  /**
   * Being blocking synchronous lets this boolean come back as a plain return value rather than
   * through a callback or promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isInPictureInPictureMode();

  @ReactMethod
  public abstract void finishActivity();

  @ReactMethod
  public abstract void finishAffinity();

  @ReactMethod
  public abstract void finishAndRemoveTask();

  /**
   * Numeric results are typed double, the type React Native uses for JavaScript numbers, even for
   * an integer task id.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getCurrentActivityTaskId();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getCurrentActivityClassName();

  @ReactMethod
  public abstract void moveTaskToBack();

  @ReactMethod
  public abstract void restartActivity();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isInMultiWindowMode();

  @ReactMethod
  public abstract void keepScreenOn(boolean value);

  /**
   * The float, int and long lookups all take their key with a double default, and they also return
   * double.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getFloatFromSettingsSecure(String key, double defaultValue);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getIntFromSettingsSecure(String key, double defaultValue);

  /**
   * The string and URI lookups take no default and may return null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getStringFromSettingsSecure(String key);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getLongFromSettingsSecure(String key, double defaultValue);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getUriForFromSettingsSecure(String key);
}
