/*
 * Declares the Java side of the ReactNativeInstaller TurboModule for a subclass to implement.
 * installApk and requestPackageInstalls run asynchronously and give JavaScript no result.
 * canRequestPackageInstalls blocks the caller and returns its boolean directly.
 */
package syrovan.reactnative.installer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeReactNativeInstallerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeInstaller";

  public NativeReactNativeInstallerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * JavaScript gets no completion or error signal from this call.
   */
  @ReactMethod
  public abstract void installApk(String apkPath);

  @ReactMethod
  public abstract void requestPackageInstalls();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean canRequestPackageInstalls();
}
