/*
 * Connects JavaScript props and commands for the native video view to ReactNativeVideoView. The
 * generated delegate receives prop updates and commands and calls back into this manager's
 * setters. Those setters drop out-of-range values and forward the rest to the view. Playback
 * events travel the other way, through the direct-event map near the end, which pairs native
 * top-prefixed names with JS callback props.
 */
package syrovan.reactnative.video

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.ReactNativeVideoViewManagerDelegate
import com.facebook.react.viewmanagers.ReactNativeVideoViewManagerInterface

@ReactModule(name = ReactNativeVideoViewManager.NAME)
class ReactNativeVideoViewManager : SimpleViewManager<ReactNativeVideoView>(),
    ReactNativeVideoViewManagerInterface<ReactNativeVideoView> {
    /**
     * Created once per manager, in init. getDelegate hands it to React Native so that props and
     * commands are routed through it.
     */
    private val mDelegate: ViewManagerDelegate<ReactNativeVideoView>

    init {
        mDelegate = ReactNativeVideoViewManagerDelegate(this)
    }

    override fun getDelegate(): ViewManagerDelegate<ReactNativeVideoView>? {
        return mDelegate
    }

    override fun getName(): String {
        return NAME
    }

    public override fun createViewInstance(context: ThemedReactContext): ReactNativeVideoView {
        return ReactNativeVideoView(context)
    }

    @ReactProp(name = "source")
    override fun setSource(videoView: ReactNativeVideoView, source: ReadableMap?) {
        // A null source, as when the prop is removed, is ignored, so the view keeps whatever
        // source it already had instead of being cleared.
        if (source != null) {
            videoView.setSource(source)
        }
    }

    @ReactProp(name = "paused", defaultBoolean = false)
    override fun setPaused(videoView: ReactNativeVideoView, paused: Boolean) {
        videoView.setPlaybackPaused(paused)
    }

    @ReactProp(name = "volume", defaultDouble = 1.0)
    override fun setVolume(videoView: ReactNativeVideoView, volume: Double) {
        // Values outside 0.0 to 1.0 are dropped, not clamped: volume 1.5 leaves the previous
        // volume in place.
        if (volume >= 0.0 && volume <= 1.0) {
            videoView.setPlaybackVolume(volume)
        }
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    override fun setMuted(videoView: ReactNativeVideoView, muted: Boolean) {
        videoView.setPlaybackMuted(muted)
    }

    @ReactProp(name = "repeat", defaultBoolean = false)
    override fun setRepeat(videoView: ReactNativeVideoView, repeat: Boolean) {
        videoView.setPlaybackRepeat(repeat)
    }

    @ReactProp(name = "rate", defaultDouble = 1.0)
    override fun setRate(videoView: ReactNativeVideoView, rate: Double) {
        // Zero and negative rates are ignored, so rate 0 does not pause playback; the last
        // accepted rate stays in effect.
        if (rate > 0) {
            videoView.setPlaybackRate(rate)
        }
    }

    @ReactProp(name = "progressUpdateInterval", defaultDouble = 250.0)
    override fun setProgressUpdateInterval(videoView: ReactNativeVideoView, progressUpdateInterval: Double) {
        // Non-positive intervals are ignored and the previously set interval is kept.
        if (progressUpdateInterval > 0) {
            videoView.setPlaybackProgressUpdateInterval(progressUpdateInterval)
        }
    }

    @ReactProp(name = "playInBackground", defaultBoolean = false)
    override fun setPlayInBackground(videoView: ReactNativeVideoView, playInBackground: Boolean) {
        videoView.setPlaybackPlayInBackground(playInBackground)
    }

    @ReactProp(name = "selectedVideoTrackIndex", defaultDouble = -1.0)
    override fun setSelectedVideoTrackIndex(videoView: ReactNativeVideoView, selectedVideoTrackIndex: Double) {
        // JS numbers arrive as Double, and toInt truncates toward zero, so 1.9 selects index 1 and
        // the -1.0 default becomes -1.
        videoView.setPlaybackSelectedVideoTrackIndex(selectedVideoTrackIndex.toInt())
    }

    @ReactProp(name = "selectedAudioTrackIndex", defaultDouble = -1.0)
    override fun setSelectedAudioTrackIndex(videoView: ReactNativeVideoView, selectedAudioTrackIndex: Double) {
        videoView.setPlaybackSelectedAudioTrackIndex(selectedAudioTrackIndex.toInt())
    }

    @ReactProp(name = "selectedTextTrackIndex", defaultDouble = -1.0)
    override fun setSelectedTextTrackIndex(videoView: ReactNativeVideoView, selectedTextTrackIndex: Double) {
        videoView.setPlaybackSelectedTextTrackIndex(selectedTextTrackIndex.toInt())
    }

    /**
     * Called as a view command through the delegate, not as a prop. Negative positions are
     * ignored, and the position is passed on still as a Double.
     */
    override fun seek(videoView: ReactNativeVideoView, positionMs: Double) {
        if (positionMs >= 0) {
            videoView.seekTo(positionMs)
        }
    }

    /**
     * Also a command. The manager keeps no per-view state of its own, so it only forwards to the
     * view.
     */
    override fun release(videoView: ReactNativeVideoView) {
        videoView.release()
    }

    /**
     * Keys are the native event names the view must dispatch, and each registrationName is the JS
     * prop that receives that event; for example, a topVideoEnd event reaches onVideoEnd. An event
     * must be listed here before any JS prop can receive it.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mutableMapOf(
                "topVideoLoad" to mutableMapOf("registrationName" to "onVideoLoad"),
                "topVideoBuffer" to mutableMapOf("registrationName" to "onVideoBuffer"),
                "topVideoProgress" to mutableMapOf("registrationName" to "onVideoProgress"),
                "topVideoEnd" to mutableMapOf("registrationName" to "onVideoEnd"),
                "topVideoError" to mutableMapOf("registrationName" to "onVideoError")
        )
    }

    companion object {
        const val NAME = "ReactNativeVideoView"
    }
}
