/*
 * Declares the Java side of the ReactNativeShortcut TurboModule for a subclass to implement. The
 * queries, moveTaskToFront and requestPinShortcut are synchronous and block JavaScript until they
 * return. Removal, enabling, disabling and pushDynamicShortcut are asynchronous voids that report
 * nothing back. Shortcuts are named by string ids, and the bulk operations take those ids as a
 * ReadableArray.
 */
package syrovan.reactnative.shortcut;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeReactNativeShortcutSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ReactNativeShortcut";

  public NativeReactNativeShortcutSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * The size comes back as a double because that is the number type JavaScript receives.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getIconMaxWidth();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getIconMaxHeight();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isRateLimitingActive();

  @ReactMethod
  public abstract void removeAllDynamicShortcuts();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getDynamicShortcuts();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getManifestShortcuts();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getPinnedShortcuts();

  /**
   * matchFlags arrives as a JavaScript number in double form, so an implementation has to convert
   * it to an integer before using it as flags.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getShortcuts(double matchFlags);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isRequestPinShortcutSupported();

  @ReactMethod
  public abstract void removeDynamicShortcuts(ReadableArray shortcutIds);

  @ReactMethod
  public abstract void disableShortcuts(ReadableArray shortcutIds);

  @ReactMethod
  public abstract void enableShortcuts(ReadableArray shortcutIds);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean moveTaskToFront(String shortcutId);

  @ReactMethod
  public abstract void removeLongLivedShortcuts(ReadableArray shortcutIds);

  /**
   * The optional fields may be null. rank is a boxed Double so that an omitted JavaScript number
   * can be told apart from zero.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean requestPinShortcut(
    String shortcutId,
    String shortLabel,
    String longLabel,
    @Nullable String iconType,
    @Nullable String iconData,
    @Nullable Double rank,
    @Nullable String action,
    @Nullable String data,
    @Nullable String categories
  );

  /**
   * Takes the same fields as requestPinShortcut plus packageIconData, but runs asynchronously, so
   * JavaScript learns nothing about whether the push succeeded.
   */
  @ReactMethod
  public abstract void pushDynamicShortcut(
    String shortcutId,
    String shortLabel,
    String longLabel,
    @Nullable String iconType,
    @Nullable String iconData,
    @Nullable String packageIconData,
    @Nullable Double rank,
    @Nullable String action,
    @Nullable String data,
    @Nullable String categories
  );
}
