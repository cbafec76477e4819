/*
 * Declares the setters and commands that a video view manager must provide. The delegate calls
 * each one after converting the raw prop value or command arguments.
 */
package com.facebook.react.viewmanagers;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

@SuppressLint("all")
public interface ReactNativeVideoViewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setPaused(T view, boolean value);
  void setRepeat(T view, boolean value);
  /**
   * seek and release are commands dispatched by receiveCommand, not props.
   */
  void seek(T view, double value);
  /**
   * setSource is the only setter whose value may be null.
   */
  void setSource(T view, @Nullable ReadableMap value);
  void setProgressUpdateInterval(T view, double value);
  void setVolume(T view, double value);
  void setSelectedTextTrackIndex(T view, double value);
  void setSelectedVideoTrackIndex(T view, double value);
  void setRate(T view, double value);
  void release(T view);
  void setMuted(T view, boolean value);
  void setPlayInBackground(T view, boolean value);
  void setSelectedAudioTrackIndex(T view, double value);
}
