/*
 * Declares the native side of a clipboard module as an abstract React Native TurboModule;
 * subclasses supply setting and reading text, and JavaScript finds it by NAME.
 */
package syrovan.reactnative.clipboard;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeClipboardSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeClipboard";

  public NativeReactNativeClipboardSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Returns nothing and takes no promise, so JavaScript cannot tell when or whether the write
   * finished.
   */
  @ReactMethod
  public abstract void setString(String text);

  /**
   * Blocking synchronous: the JavaScript caller waits for the text, which may be null.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getString();
}
