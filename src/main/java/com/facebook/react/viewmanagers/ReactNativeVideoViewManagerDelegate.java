/*
 * Routes property updates and commands for the video view to typed methods on the view manager.
 * setProperty matches the prop name, turns null into false or 0.0, and unboxes the value to
 * boolean or double before calling the matching setter. Names it does not list fall through to the
 * base delegate. receiveCommand maps the "release" and "seek" commands to manager calls, and seek
 * reads its position from the first argument.
 */
package com.facebook.react.viewmanagers;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

@SuppressLint("all")
public class ReactNativeVideoViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & ReactNativeVideoViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  /**
   * The manager is handed to the base delegate, and both methods below call it through the
   * inherited mViewManager field.
   */
  public ReactNativeVideoViewManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Casting a non-null value of the wrong boxed type, such as a Double for "paused", throws
    // ClassCastException, because the casts unbox directly.
    switch (propName) {
      case "paused":
        mViewManager.setPaused(view, value == null ? false : (boolean) value);
        break;
      case "repeat":
        mViewManager.setRepeat(view, value == null ? false : (boolean) value);
        break;
      case "source":
        // The source map is passed on as it is, so null reaches setSource, which accepts a
        // nullable map.
        mViewManager.setSource(view, (ReadableMap) value);
        break;
      case "progressUpdateInterval":
        // The float literal widens to double inside the conditional, so a null interval arrives as
        // 0.0.
        mViewManager.setProgressUpdateInterval(view, value == null ? 0.0f : (double) value);
        break;
      case "volume":
        mViewManager.setVolume(view, value == null ? 0.0f : (double) value);
        break;
      case "selectedTextTrackIndex":
        mViewManager.setSelectedTextTrackIndex(view, value == null ? 0.0f : (double) value);
        break;
      case "selectedVideoTrackIndex":
        mViewManager.setSelectedVideoTrackIndex(view, value == null ? 0.0f : (double) value);
        break;
      case "rate":
        mViewManager.setRate(view, value == null ? 0.0f : (double) value);
        break;
      case "muted":
        mViewManager.setMuted(view, value == null ? false : (boolean) value);
        break;
      case "playInBackground":
        mViewManager.setPlayInBackground(view, value == null ? false : (boolean) value);
        break;
      case "selectedAudioTrackIndex":
        mViewManager.setSelectedAudioTrackIndex(view, value == null ? 0.0f : (double) value);
        break;
      // Any prop name not matched above is handled by the base delegate.
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, ReadableArray args) {
    // There is no default branch, so an unknown command name does nothing.
    switch (commandName) {
      case "release": {
        mViewManager.release(view);
        break;
      }

      case "seek": {
        // The seek target is the double at index 0 of the command arguments.
        mViewManager.seek(view, args.getDouble(0));
        break;
      }
    }
  }
}
