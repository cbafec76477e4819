/*
 * Declares the abstract, JavaScript-facing contract of the module registered as
 * ReactNativeSystemBars, and a concrete subclass supplies every method body. The base class keeps
 * the ReactApplicationContext passed to the constructor, and each abstract method is exposed to
 * JavaScript through @ReactMethod. Void methods run asynchronously, while each method marked
 * isBlockingSynchronousMethod blocks the JavaScript caller until its value comes back. Numeric
 * arguments and results are typed double because JavaScript numbers cross the bridge as doubles.
 */
package syrovan.reactnative.systembars;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeSystemBarsSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Must equal the module name the JavaScript side looks up, since getName reports it.
   */
  public static final String NAME = "ReactNativeSystemBars";

  public NativeReactNativeSystemBarsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Void bridge methods return to JavaScript before the subclass body runs, so no result reaches
   * the caller.
   */
  @ReactMethod
  public abstract void setSystemUiVisibility(double visibility);

  @ReactMethod
  public abstract void setStatusBarColor(String color);

  @ReactMethod
  public abstract void setNavigationBarColor(String color);

  @ReactMethod
  public abstract void setDecorFitsSystemWindows(boolean decorFitsSystemWindows);

  @ReactMethod
  public abstract void setSystemBarsBehavior(double behavior);

  @ReactMethod
  public abstract void setSystemBarsAppearance(double appearance, double mask);

  @ReactMethod
  public abstract void hide(double types);

  @ReactMethod
  public abstract void show(double types);

  @ReactMethod
  public abstract void setOrientation(double orientation);

  @ReactMethod
  public abstract void setCutoutMode(double mode);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getRotation();

  /**
   * Registration answers synchronously with a boolean, while the removal below is asynchronous and
   * returns nothing.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean addOnControllableInsetsChangedListener();

  @ReactMethod
  public abstract void removeOnControllableInsetsChangedListener();

  /**
   * A null return reaches JavaScript as null, so callers of these map getters must handle a
   * missing result.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap getDisplayCutoutInsets();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSystemBarsAppearance();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getSystemBarsBehavior();

  /**
   * Both inset getters take the numeric type as a double, so the subclass converts it to whatever
   * integer form it needs.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap getInsets(double type);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap getInsetsIgnoringVisibility(double type);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap getDecorLocationOnScreen();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract @Nullable WritableMap getDecorVisibleDisplayFrame();

  /**
   * These no-argument synchronous getters return numbers produced entirely by the subclass.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double statusBars();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double captionBar();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double navigationBars();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double systemBars();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double displayCutout();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double ime();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double mandatorySystemGestures();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double systemOverlays();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double tappableElement();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double systemGestures();
}
