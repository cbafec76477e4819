/*
 * Renders a React Native video view on a TextureView, with playback by a media3 ExoPlayer that
 * setSource builds. React props reach the view through the setPlayback* setters. Each setter
 * stores its value in a field and applies it to the player if one exists, so a later setSource
 * builds its new player with the stored values. The player listener turns playback-state changes
 * into the buffer, load, progress, end and error events sent to JavaScript. A main-looper Handler
 * loop emits progress while the player is ready. Size changes and video metadata feed resizeVideo,
 * and host lifecycle callbacks pause, resume or release the player.
 */
package syrovan.reactnative.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.TextureView

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.Dns
import okhttp3.OkHttpClient

@SuppressLint("ViewConstructor")
class ReactNativeVideoView : TextureView, LifecycleEventListener {
    // Props from React
    var uri: String? = null
    /**
     * When true, the player volume is forced to 0 and the stored volume is kept, so unmuting
     * restores it.
     */
    var muted = false
    var paused = false
    var repeat = false
    var playInBackground = false
    /**
     * Player volume, narrowed to Float when applied; ignored while muted is true.
     */
    var volume = 1.0
    /**
     * Width-to-height ratio that replaces the video's own height in resizeVideo when it is
     * nonzero; setSource sets it from the source map and release resets it to 0.0.
     */
    var aspectRatio = 0.0
    var rate = 1.0
    /**
     * Milliseconds between progress ticks. A change takes effect when the next tick is scheduled.
     */
    var progressUpdateInterval = 250L
    /**
     * Track choice per type: -2 disables the type, -1 leaves selection to the track selector, and
     * 0 or more overrides to that index within a track group of that type.
     */
    var selectedVideoTrackIndex = -1
    var selectedAudioTrackIndex = -1
    var selectedTextTrackIndex = -1

    // Logging
    val LOG_TAG: String = "++++++++++++++++++++ ReactNativeVideoView ++++++++++++++++++++"

    // Internals
    var player: ExoPlayer? = null
    /**
     * Video size in pixels after rotation is applied (a 90 or 270 degree video has its width and
     * height swapped); 0 until the first load and after release.
     */
    var videoWidth = 0
    var videoHeight = 0
    /**
     * Current view size from onSizeChanged; resizeVideo does nothing until both this and the video
     * size are positive.
     */
    var viewWidth = 0
    var viewHeight = 0
    /**
     * Set when the load event has been sent and the player attached to this view; onVideoEnded,
     * onVideoError and release clear it so the next ready state repeats that work.
     */
    var videoStarted = false
    /**
     * Values sent in the last progress event, used to skip ticks where nothing changed; release
     * resets them to 0.
     */
    var lastPosition: Long = 0
    var lastBufferedDuration: Long = 0
    var lastDuration: Long = 0

    /**
     * Every constructor runs configureComponent, which requires the context to be a ReactContext
     * or the cast fails.
     */
    constructor(context: Context) : super(context) {
        configureComponent()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        configureComponent()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        configureComponent()
    }

    // Update interval
    val UPDATE_PROGRESS = 1
    /**
     * Self-rescheduling tick: each UPDATE_PROGRESS message emits progress and posts the next one
     * progressUpdateInterval ms later, so the loop runs until removeMessages(UPDATE_PROGRESS)
     * cancels the pending message.
     */
    val progressHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == UPDATE_PROGRESS) {
                updateProgress()
                sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), progressUpdateInterval)
            }
        }
    }

    /**
     * Reads position, duration and buffered amount from the player and emits a progress event only
     * if one of them differs from the last values sent; does nothing when there is no player.
     */
    private fun updateProgress() {
        player?.let { p ->
            val bufferedDuration = p.bufferedPercentage * p.duration / 100
            val duration = p.duration
            var position = p.currentPosition

            // Position can run past the reported duration, so it is capped at duration when the
            // duration is known.
            if (duration != C.TIME_UNSET && position > duration) {
                position = duration
            }
            // Skips the event when all three values match the last ones sent, for example while
            // playback is paused and nothing is loading.
            if (lastPosition != position ||
                lastBufferedDuration != bufferedDuration ||
                lastDuration != duration
            ) {
                lastPosition = position
                lastBufferedDuration = bufferedDuration
                lastDuration = duration
                emitProgressEvent(
                    position.toDouble(),
                    bufferedDuration.toDouble(),
                    duration.toDouble(),
                )
            }
        }
    }

    /**
     * Stores the new view size and recomputes the video transform, since the fit depends on both
     * the view and the video size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        resizeVideo()
    }

    /**
     * The TextureView stretches the frame to fill the view, so this matrix rescales it to fit
     * inside the view at its own aspect ratio, centred. Example: a 1920x1080 video in a 1080x1920
     * view gives a width scale of 0.5625 and a height scale of about 1.78. The smaller value,
     * 0.5625, is kept, so the axis factors are 1920*0.5625/1080 = 1.0 and 1080*0.5625/1920 ≈
     * 0.316, which letterboxes the video top and bottom.
     */
    private fun resizeVideo() {
        val matrix = Matrix()
        // If either size is unknown, the identity matrix is set and the frame fills the view
        // unscaled.
        if (videoWidth > 0 && videoHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            // Fit the content inside the view, keeping its aspect ratio
            val contentHeight =
                (if (aspectRatio != 0.0) (videoWidth / aspectRatio).toInt() else videoHeight).toDouble()
            // Takes the smaller of the width and height fit factors, so the content fits the view
            // on both axes.
            var scale = viewWidth.toDouble() / videoWidth
            val heightScale = viewHeight / contentHeight
            if (scale > heightScale) {
                scale = heightScale
            }
            // Each factor compares the fitted content size with the view size on that axis, with
            // the pivot at the view centre so the content stays centred.
            matrix.setScale(
                (videoWidth * scale / viewWidth).toFloat(),
                (contentHeight * scale / viewHeight).toFloat(),
                viewWidth / 2f,
                viewHeight / 2f,
            )
        }
        setTransform(matrix)
    }

    /**
     * Registers for host resume, pause and destroy callbacks; isFocusable is turned off so the
     * view does not take focus.
     */
    private fun configureComponent() {
        isFocusable = false
        (context as ReactContext).addLifecycleEventListener(this)
    }

    /**
     * Stops the progress loop and frees the player, then resets all per-video state so the next
     * source starts clean. With no player, only the progress messages are removed.
     */
    fun release() {
        progressHandler.removeMessages(UPDATE_PROGRESS)
        player?.let { p ->
            p.pause()
            p.release()
            p.setVideoTextureView(null)
            player = null
            videoWidth = 0
            videoHeight = 0
            videoStarted = false
            aspectRatio = 0.0
            lastPosition = 0
            lastBufferedDuration = 0
            lastDuration = 0
        }
    }

    /**
     * Builds a new player only when the uri differs from the current one, so a change to other
     * source keys with the same uri has no effect. A null uri releases the player and leaves none.
     */
    fun setSource(source: ReadableMap) {
        val newUri = source.getString("uri")
        if (newUri != uri) {
            // release old source
            release()
            uri = newUri
            // create new source
            newUri?.let { sourceUri ->
                // calculate configuration source
                val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
                val playerBuilder = ExoPlayer.Builder(context)
                playerBuilder.setTrackSelector(trackSelector)
                val mediaItemBuilder = MediaItem.Builder()
                source.getString("type")?.let {
                    mediaItemBuilder.setMimeType(it)
                }
                // Only a numeric aspectRatio is used; otherwise the value 0.0 left by release
                // stays and the video's own height is used.
                if (source.hasKey("aspectRatio") && source.getType("aspectRatio") == ReadableType.Number) {
                    aspectRatio = source.getDouble("aspectRatio")
                }

                // Subtitle
                source.getMap("subtitle")?.let { subtitle ->
                    subtitle.getString("uri")?.let { subUri ->
                        val parsedSubUri = Uri.parse(subUri)
                        // Builds a single side-loaded subtitle from the optional id, label,
                        // language, type and flag fields; the subtitle is skipped entirely if it
                        // has no uri.
                        val subtitleItem = MediaItem.SubtitleConfiguration.Builder(parsedSubUri)

                        subtitle.getString("id")?.let { subId ->
                            subtitleItem.setId(subId)
                        }

                        subtitle.getString("label")?.let { label ->
                            subtitleItem.setLabel(label)
                        }

                        subtitle.getString("language")?.let { language ->
                            subtitleItem.setLanguage(language)
                        }

                        subtitle.getString("type")?.let { mimeType ->
                            subtitleItem.setMimeType(mimeType)
                        }

                        // Flag values arrive from JavaScript as numbers and are read as Double,
                        // then truncated to Int.
                        if (subtitle.hasKey("roleFlags")) {
                            subtitleItem.setRoleFlags(subtitle.getDouble("roleFlags").toInt())
                        }

                        if (subtitle.hasKey("selectionFlags")) {
                            subtitleItem.setSelectionFlags(
                                subtitle.getDouble("selectionFlags").toInt(),
                            )
                        }
                        // Replaces any subtitle list with just this one entry.
                        mediaItemBuilder.setSubtitleConfigurations(listOf(subtitleItem.build()))
                    }
                }

                // Clips playback to the given start or end (or both) in milliseconds; fractional
                // values are truncated by toLong.
                if (source.hasKey("startPositionMs") || source.hasKey("endPositionMs")) {
                    val clippingBuilder = MediaItem.ClippingConfiguration.Builder()

                    if (source.hasKey("startPositionMs")) {
                        clippingBuilder.setStartPositionMs(source.getDouble("startPositionMs").toLong())
                    }

                    if (source.hasKey("endPositionMs")) {
                        clippingBuilder.setEndPositionMs(source.getDouble("endPositionMs").toLong())
                    }

                    mediaItemBuilder.setClippingConfiguration(clippingBuilder.build())
                }

                if (sourceUri.startsWith("file://", true)) {
                    val path = sourceUri.substring(7)
                    val fileUri = Uri.fromFile(File(path))
                    mediaItemBuilder.setUri(fileUri)
                } else if (sourceUri.startsWith("content://")) {
                    val parsedUri = Uri.parse(sourceUri)
                    mediaItemBuilder.setUri(parsedUri)
                } else {
                    // Any other uri is treated as network media. Only this branch installs the
                    // OkHttp-backed media source factory; file and content sources use the
                    // builder's default.
                    mediaItemBuilder.setUri(sourceUri)

                    val okHttpBuilder = OkHttpClient.Builder()

                    // Custom IP
                    source.getString("customIP")?.let { customIP ->
                        okHttpBuilder.dns(
                            object : Dns {
                                // Resolve every host to the given address
                                override fun lookup(hostname: String): List<InetAddress> {
                                    // Every hostname, whatever its value, resolves to the single
                                    // customIP address, so requests go there while the original
                                    // host name is still used in the request.
                                    return listOf(InetAddress.getByName(customIP))
                                }
                            },
                        )
                    }

                    // Proxy if available
                    val proxy = source.getMap("proxy")
                    // A proxy map switches all requests to that proxy. A type of exactly "http"
                    // selects an HTTP proxy; any other value, including a missing type, selects
                    // SOCKS.
                    if (proxy != null) {
                        val proxyType = proxy.getString("type")
                        val proxyHost = proxy.getString("host")
                        val proxyPort = proxy.getInt("port")
                        val javaProxyType =
                            if (proxyType.equals("http")) Proxy.Type.HTTP else Proxy.Type.SOCKS
                        val proxyAddress = InetSocketAddress(proxyHost, proxyPort)
                        // Apply proxy
                        okHttpBuilder.proxy(Proxy(javaProxyType, proxyAddress))
                    }

                    // Ignore SSL certificate
                    if (source.hasKey("ignoreSslCertificate") && source.getBoolean("ignoreSslCertificate")) {
                        try {
                            // Create all-trusting trust manager
                            val trustAllCerts: Array<TrustManager> = arrayOf(
                                object : X509TrustManager {
                                    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

                                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

                                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                                },
                            )

                            // Create SSLContext that uses our TrustManager
                            val sslContext = SSLContext.getInstance("SSL")
                            sslContext.init(null, trustAllCerts, SecureRandom())

                            // Set SSL socket factory
                            okHttpBuilder.sslSocketFactory(
                                sslContext.socketFactory,
                                trustAllCerts[0] as X509TrustManager,
                            )

                            // Ignore hostname verification
                            okHttpBuilder.hostnameVerifier(HostnameVerifier { _, _ -> true })
                        } catch (e: Exception) {}
                    }

                    val okHttpClient = okHttpBuilder.build()

                    // Default request headers come from a "headers" array of {key, value} maps. If
                    // the key is missing or not an array, an empty map is used.
                    val dataSourceFactory = OkHttpDataSource
                        .Factory(okHttpClient)
                        .setDefaultRequestProperties(
                            (
                                if (source.hasKey("headers") && source.getType("headers") == ReadableType.Array) {
                                    source.getArray("headers")?.let { headers ->
                                        val length = headers.size()
                                        val result = mutableMapOf<String, String>()
                                        for (i in 0 until length) {
                                            // Entries that are not maps, or whose key or value is
                                            // not a string, are skipped. A repeated key keeps the
                                            // value of its last entry.
                                            if (headers.getType(i) == ReadableType.Map) {
                                                headers.getMap(i)?.let { header ->
                                                    val isStringPair =
                                                        header.hasKey("key") && header.getType("key") == ReadableType.String &&
                                                            header.hasKey("value") &&
                                                            header.getType("value") == ReadableType.String
                                                    if (isStringPair) {
                                                        val key = header.getString("key")
                                                        val value = header.getString("value")
                                                        result[key!!] = value!!
                                                    }
                                                }
                                            }
                                        }
                                        result
                                    }
                                } else {
                                    null
                                }
                                ) ?: mutableMapOf(),
                        )

                    // Routes all media loading for network sources through the OkHttp client
                    // configured above.
                    val mediaSourceFactory: MediaSource.Factory = DefaultMediaSourceFactory(context)
                        .setDataSourceFactory(dataSourceFactory)

                    playerBuilder.setMediaSourceFactory(mediaSourceFactory)
                }
                val mediaItem = mediaItemBuilder.build()

                // build player
                player = playerBuilder.build()
                // Attaches the media item and listener first, then applies the stored props, and
                // only then calls prepare, so the first playback already uses them.
                player?.let { p ->
                    p.setMediaItem(mediaItem)
                    p.addListener(object : Player.Listener {
                        // On a playback error, clears the buffering flag and stops progress ticks,
                        // then sends an error event with the numeric code, its name and the
                        // exception text.
                        override fun onPlayerError(error: PlaybackException) {
                            onVideoBuffering(false)
                            progressHandler.removeMessages(UPDATE_PROGRESS)
                            val finalError = Arguments.createMap()
                            finalError.putDouble("errorCode", error.errorCode.toDouble())
                            finalError.putString(
                                "errorString",
                                PlaybackException.getErrorCodeName(error.errorCode),
                            )
                            finalError.putString("errorException", error.toString())
                            onVideoError(finalError)
                        }

                        // Acts only when the playback state or playWhenReady changed in this
                        // batch, and dispatches on the current state.
                        override fun onEvents(player: Player, events: Player.Events) {
                            if (events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) ||
                                events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)
                            ) {
                                when (player.playbackState) {
                                    // While buffering, progress ticks are suspended so stale
                                    // positions are not reported.
                                    Player.STATE_BUFFERING -> {
                                        onVideoBuffering(true)
                                        progressHandler.removeMessages(UPDATE_PROGRESS)
                                    }
                                    // removeMessages before sendEmptyMessage keeps a single tick
                                    // loop pending when READY repeats. onVideoLoaded then
                                    // refreshes the size, but it sends the load event only once
                                    // per videoStarted cycle.
                                    Player.STATE_READY -> {
                                        onVideoBuffering(false)
                                        progressHandler.removeMessages(UPDATE_PROGRESS)
                                        progressHandler.sendEmptyMessage(UPDATE_PROGRESS)
                                        onVideoLoaded()
                                    }
                                    // Idle stops progress ticks but sends no event.
                                    Player.STATE_IDLE -> {
                                        progressHandler.removeMessages(UPDATE_PROGRESS)
                                    }
                                    // One last progress update reports the final position before
                                    // the end event. onVideoEnded clears videoStarted, so a later
                                    // READY (for example after a seek or replay) sends the load
                                    // event again.
                                    Player.STATE_ENDED -> {
                                        updateProgress()
                                        onVideoEnded()
                                    }
                                }
                            }
                        }
                    })

                    // Reapplies the props stored before this player existed: a muted flag
                    // overrides volume.
                    if (muted) {
                        p.volume = 0f
                    } else {
                        p.volume = volume.toFloat()
                    }
                    if (repeat) {
                        p.repeatMode = Player.REPEAT_MODE_ALL
                    } else {
                        p.repeatMode = Player.REPEAT_MODE_OFF
                    }
                    p.setPlaybackSpeed(rate.toFloat())
                    // With paused set, the player is prepared but left waiting; otherwise it
                    // starts as soon as it is ready.
                    p.prepare()
                    if (paused) {
                        p.playWhenReady = false
                    } else {
                        p.playWhenReady = true
                        p.play()
                    }
                }
            }
        }
    }

    /**
     * Stored so that host resume and pause, and the next setSource, respect the paused state.
     */
    fun setPlaybackPaused(nativePaused: Boolean) {
        paused = nativePaused
        if (paused) {
            player?.pause()
        } else {
            player?.play()
        }
    }

    // Set volume
    fun setPlaybackVolume(nativeVolume: Double) {
        // Always stored, but applied only when not muted, so muting keeps the chosen level for
        // later.
        volume = nativeVolume
        player?.let { p ->
            p.volume = if (muted) 0f else nativeVolume.toFloat()
        }
    }

    // Set muted
    fun setPlaybackMuted(nativeMuted: Boolean) {
        // Unmuting restores the stored volume, not 1.0.
        muted = nativeMuted
        if (muted) {
            player?.volume = 0f
        } else {
            player?.volume = volume.toFloat()
        }
    }

    // Set repeat
    fun setPlaybackRepeat(nativeRepeat: Boolean) {
        // REPEAT_MODE_ALL makes the player loop the media item instead of reaching the ended
        // state.
        repeat = nativeRepeat
        if (repeat) {
            player?.repeatMode = Player.REPEAT_MODE_ALL
        } else {
            player?.repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    // Set rate
    fun setPlaybackRate(nativeRate: Double) {
        // Speed is applied as a Float; it is kept for the next player built by setSource.
        rate = nativeRate
        player?.let { p ->
            p.setPlaybackSpeed(nativeRate.toFloat())
        }
    }

    // Set progressUpdateInterval
    fun setPlaybackProgressUpdateInterval(nativeProgressUpdateInterval: Double) {
        // Fractional milliseconds are truncated; the running loop uses the new value from its next
        // reschedule.
        progressUpdateInterval = nativeProgressUpdateInterval.toLong()
    }

    // Set playInBackground
    fun setPlaybackPlayInBackground(nativePlayInBackground: Boolean) {
        // Only read by onHostResume and onHostPause; it does not change anything in the current
        // playback.
        playInBackground = nativePlayInBackground
    }

    // Set selectedVideoTrackIndex
    fun setPlaybackSelectedVideoTrackIndex(nativeSelectedVideoTrackIndex: Int) {
        // Stored for the next onVideoLoaded and applied now through setupTrack if a player exists.
        selectedVideoTrackIndex = nativeSelectedVideoTrackIndex
        setupTrack(C.TRACK_TYPE_VIDEO, nativeSelectedVideoTrackIndex)
    }

    // Set selectedAudioTrackIndex
    fun setPlaybackSelectedAudioTrackIndex(nativeSelectedAudioTrackIndex: Int) {
        selectedAudioTrackIndex = nativeSelectedAudioTrackIndex
        setupTrack(C.TRACK_TYPE_AUDIO, nativeSelectedAudioTrackIndex)
    }

    // Set selectedTextTrackIndex
    fun setPlaybackSelectedTextTrackIndex(nativeSelectedTextTrackIndex: Int) {
        selectedTextTrackIndex = nativeSelectedTextTrackIndex
        setupTrack(C.TRACK_TYPE_TEXT, nativeSelectedTextTrackIndex)
    }

    /**
     * Changes the track selector parameters for one track type: -2 disables the type, any other
     * value enables it and clears earlier overrides, and 0 or more also overrides to that index.
     * Does nothing without a player or track selector, and the cast assumes the selector is a
     * DefaultTrackSelector.
     */
    fun setupTrack(trackType: Int, trackIndex: Int) {
        player?.trackSelector?.let { trackSelector ->
            (trackSelector as DefaultTrackSelector).let { ts ->
                val params = ts.parameters.buildUpon()
                if (trackIndex == -2) {
                    // Disable
                    params.setTrackTypeDisabled(trackType, true)
                } else {
                    // Enable
                    params.setTrackTypeDisabled(trackType, false)
                        .clearOverridesOfType(trackType)
                    // For an index of 0 or more, the override goes on the first group of this type
                    // in the current tracks, and the loop then stops. If no group of that type
                    // exists yet, the type is left enabled with no override. The index is not
                    // checked against the group's length.
                    if (trackIndex >= 0) {
                        run selectTrack@{
                            player?.currentTracks?.groups?.forEach { trackGroup ->
                                if (trackGroup.type == trackType) {
                                    val mediaTrackGroup = trackGroup.mediaTrackGroup
                                    params.addOverride(
                                        TrackSelectionOverride(
                                            mediaTrackGroup,
                                            trackIndex,
                                        ),
                                    )
                                    return@selectTrack
                                }
                            }
                        }
                    }
                }
                // The new parameters take effect only when set back on the selector.
                ts.setParameters(params.build())
            }
        }
    }

    // Set seekTo
    fun seekTo(position: Double) {
        // Position is in milliseconds, truncated from the Double the caller passes.
        player?.seekTo(position.toLong())
    }

    /**
     * Resumes playback on host resume unless background play is on or the paused prop is set.
     */
    override fun onHostResume() {
        if (!playInBackground && !paused) {
            player?.let { p ->
                p.playWhenReady = true
                p.play()
            }
        }
    }

    /**
     * Pauses on host pause unless background play is on; when the paused prop is set, the player
     * is already paused.
     */
    override fun onHostPause() {
        if (!playInBackground && !paused) {
            player?.let { p ->
                p.playWhenReady = false
                p.pause()
            }
        }
    }

    /**
     * Host teardown frees the player and stops the progress loop.
     */
    override fun onHostDestroy() {
        release()
    }

    // Events
    inner class OnMetadataLoadedEvent(surfaceId: Int, viewId: Int, private val data: WritableMap) :
        Event<OnMetadataLoadedEvent>(surfaceId, viewId) {
        /**
         * Event named topVideoLoad whose payload is the map built in onVideoLoaded.
         */
        override fun getEventName(): String {
            return "topVideoLoad"
        }

        override fun getEventData(): WritableMap {
            return data
        }
    }

    /**
     * On each ready state, updates the video size from the current video format and re-fits the
     * view. On the first ready state after a start, end or error, it also attaches the player to
     * this view, reapplies the stored track choices and sends the track list and size to
     * JavaScript.
     */
    fun onVideoLoaded() {
        player?.let { p ->
            val videoFormat = p.videoFormat
            val rotation = videoFormat?.rotationDegrees ?: 0
            val width = videoFormat?.width ?: 0
            val height = videoFormat?.height ?: 0
            // Width and height swap for 90 and 270 degree rotation, so a 1920x1080 stream rotated
            // 90 becomes 1080 wide by 1920 high. A missing format gives 0x0, which leaves
            // resizeVideo at identity.
            videoWidth = if (rotation == 90 || rotation == 270) height else width
            videoHeight = if (rotation == 270 || rotation == 90) width else height
            resizeVideo()
            if (!videoStarted) {
                videoStarted = true
                // The player renders into this view only from here, so no frames are shown before
                // the first ready state.
                p.setVideoTextureView(this)
                val reactContext = context as ReactContext
                val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
                val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(
                    reactContext,
                    getId(),
                )
                val trackSelector: DefaultTrackSelector? = p.trackSelector as DefaultTrackSelector?
                Log.v(
                    LOG_TAG,
                    "onVideoLoad, setTracks trackSelector is null? ${trackSelector == null}, $selectedVideoTrackIndex $selectedAudioTrackIndex $selectedTextTrackIndex",
                )
                // Starts from the current parameters and applies each stored choice: -2 disables
                // the type, and any other value enables it and clears its overrides. Overrides for
                // indexes of 0 or more are added while the tracks are listed below.
                val trackBuilder: DefaultTrackSelector.Parameters.Builder? = trackSelector?.let { ts ->
                    ts.parameters.buildUpon().apply {
                        // Video tracks
                        if (selectedVideoTrackIndex == -2) {
                            setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                        } else {
                            setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        }
                        // Audio tracks
                        if (selectedAudioTrackIndex == -2) {
                            setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                        } else {
                            setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        }
                        // Text tracks
                        if (selectedTextTrackIndex == -2) {
                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        } else {
                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        }
                    }
                }

                // Video tracks
                val videoTracks: WritableArray = Arguments.createArray()
                // Audio tracks
                val audioTracks: WritableArray = Arguments.createArray()
                // Text tracks
                val textTracks: WritableArray = Arguments.createArray()

                // Lists only supported tracks, reporting each track's index within its group. An
                // override is added for the stored index in every group of the matching type where
                // that index is a supported track.
                p.currentTracks.groups.forEach { group ->
                    when (group.type) {
                        C.TRACK_TYPE_VIDEO -> {
                            for (trackIndex in 0 until group.length) {
                                if (group.isTrackSupported(trackIndex)) {
                                    val format = group.getTrackFormat(trackIndex)
                                    val trackMap: WritableMap = Arguments.createMap()
                                    trackMap.putDouble("trackIndex", trackIndex.toDouble())

                                    format.id?.let {
                                        trackMap.putString("id", it)
                                    }

                                    format.label?.let {
                                        trackMap.putString("label", it)
                                        val filterLabels = Arguments.createArray()
                                        format.labels.forEach { filterLabel ->
                                            val label: WritableMap = Arguments.createMap()
                                            label.putString("language", filterLabel.language)
                                            label.putString("value", filterLabel.value)
                                            filterLabels.pushMap(label)
                                        }
                                        trackMap.putArray("labels", filterLabels)
                                    }

                                    format.language?.let {
                                        trackMap.putString("language", it)
                                    }
                                    trackMap.putDouble("selectionFlags", format.selectionFlags.toDouble())
                                    trackMap.putDouble("roleFlags", format.roleFlags.toDouble())

                                    // Extra, let's export some video metadata too
                                    if (format.averageBitrate != Format.NO_VALUE) {
                                        trackMap.putDouble("averageBitrate", format.averageBitrate.toDouble())
                                    }
                                    if (format.peakBitrate != Format.NO_VALUE) {
                                        trackMap.putDouble("peakBitrate", format.peakBitrate.toDouble())
                                    }
                                    format.codecs?.let {
                                        trackMap.putString("codecs", it)
                                    }
                                    if (format.width != Format.NO_VALUE) {
                                        trackMap.putDouble("width", format.width.toDouble())
                                    }
                                    if (format.height != Format.NO_VALUE) {
                                        trackMap.putDouble("height", format.height.toDouble())
                                    }
                                    if (format.frameRate != Format.NO_VALUE.toFloat()) {
                                        trackMap.putDouble("frameRate", format.frameRate.toDouble())
                                    }
                                    if (format.rotationDegrees != Format.NO_VALUE) {
                                        trackMap.putDouble("rotationDegrees", format.rotationDegrees.toDouble())
                                    }
                                    if (format.pixelWidthHeightRatio != Format.NO_VALUE.toFloat()) {
                                        trackMap.putDouble("pixelWidthHeightRatio", format.pixelWidthHeightRatio.toDouble())
                                    }
                                    if (format.stereoMode != Format.NO_VALUE) {
                                        when (format.stereoMode) {
                                            C.STEREO_MODE_MONO -> {
                                                trackMap.putString("stereoMode", "MONO")
                                            }
                                            C.STEREO_MODE_TOP_BOTTOM -> {
                                                trackMap.putString("stereoMode", "TOP_BOTTOM")
                                            }
                                            C.STEREO_MODE_LEFT_RIGHT -> {
                                                trackMap.putString("stereoMode", "LEFT_RIGHT")
                                            }
                                            C.STEREO_MODE_STEREO_MESH -> {
                                                trackMap.putString("stereoMode", "STEREO_MESH")
                                            }
                                            else -> {
                                                trackMap.putDouble("stereoMode", format.stereoMode.toDouble())
                                            }
                                        }
                                    }
                                    if (format.maxSubLayers != Format.NO_VALUE) {
                                        trackMap.putDouble("maxSubLayers", format.maxSubLayers.toDouble())
                                    }

                                    videoTracks.pushMap(trackMap)

                                    // Push override if needed for video track
                                    if (trackIndex == selectedVideoTrackIndex && trackBuilder != null) {
                                        // The override uses the stored index in this group, so the
                                        // same index in another video group also gets an override.
                                        val mediaTrackGroup = group.mediaTrackGroup
                                        trackBuilder.addOverride(
                                            TrackSelectionOverride(
                                                mediaTrackGroup,
                                                selectedVideoTrackIndex,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                        C.TRACK_TYPE_AUDIO -> {
                            for (trackIndex in 0 until group.length) {
                                if (group.isTrackSupported(trackIndex)) {
                                    val format = group.getTrackFormat(trackIndex)
                                    val trackMap: WritableMap = Arguments.createMap()
                                    trackMap.putDouble("trackIndex", trackIndex.toDouble())

                                    format.id?.let {
                                        trackMap.putString("id", it)
                                    }

                                    format.label?.let {
                                        trackMap.putString("label", it)
                                        val filterLabels = Arguments.createArray()
                                        format.labels.forEach { filterLabel ->
                                            val label: WritableMap = Arguments.createMap()
                                            label.putString("language", filterLabel.language)
                                            label.putString("value", filterLabel.value)
                                            filterLabels.pushMap(label)
                                        }
                                        trackMap.putArray("labels", filterLabels)
                                    }

                                    format.language?.let {
                                        trackMap.putString("language", it)
                                    }
                                    trackMap.putDouble("selectionFlags", format.selectionFlags.toDouble())
                                    trackMap.putDouble("roleFlags", format.roleFlags.toDouble())

                                    // Extra, let's export some audio metadata too
                                    if (format.averageBitrate != Format.NO_VALUE) {
                                        trackMap.putDouble("averageBitrate", format.averageBitrate.toDouble())
                                    }
                                    if (format.peakBitrate != Format.NO_VALUE) {
                                        trackMap.putDouble("peakBitrate", format.peakBitrate.toDouble())
                                    }
                                    format.codecs?.let {
                                        trackMap.putString("codecs", it)
                                    }

                                    if (format.channelCount != Format.NO_VALUE) {
                                        trackMap.putDouble("channelCount", format.channelCount.toDouble())
                                    }
                                    if (format.sampleRate != Format.NO_VALUE) {
                                        trackMap.putDouble("sampleRate", format.sampleRate.toDouble())
                                    }
                                    if (format.pcmEncoding != Format.NO_VALUE) {
                                        trackMap.putDouble("pcmEncoding", format.pcmEncoding.toDouble())
                                    }
                                    if (format.encoderDelay != Format.NO_VALUE) {
                                        trackMap.putDouble("encoderDelay", format.encoderDelay.toDouble())
                                    }
                                    if (format.encoderPadding != Format.NO_VALUE) {
                                        trackMap.putDouble("encoderPadding", format.encoderPadding.toDouble())
                                    }

                                    audioTracks.pushMap(trackMap)

                                    // Push override if needed for audio track
                                    if (trackIndex == selectedAudioTrackIndex && trackBuilder != null) {
                                        val mediaTrackGroup = group.mediaTrackGroup
                                        trackBuilder.addOverride(
                                            TrackSelectionOverride(
                                                mediaTrackGroup,
                                                selectedAudioTrackIndex,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                        C.TRACK_TYPE_TEXT -> {
                            for (trackIndex in 0 until group.length) {
                                if (group.isTrackSupported(trackIndex)) {
                                    val format = group.getTrackFormat(trackIndex)
                                    val trackMap: WritableMap = Arguments.createMap()
                                    trackMap.putDouble("trackIndex", trackIndex.toDouble())

                                    format.id?.let {
                                        trackMap.putString("id", it)
                                    }

                                    format.label?.let {
                                        trackMap.putString("label", it)
                                        val filterLabels = Arguments.createArray()
                                        format.labels.forEach { filterLabel ->
                                            val label: WritableMap = Arguments.createMap()
                                            label.putString("language", filterLabel.language)
                                            label.putString("value", filterLabel.value)
                                            filterLabels.pushMap(label)
                                        }
                                        trackMap.putArray("labels", filterLabels)
                                    }

                                    format.language?.let {
                                        trackMap.putString("language", it)
                                    }
                                    trackMap.putDouble("selectionFlags", format.selectionFlags.toDouble())
                                    trackMap.putDouble("roleFlags", format.roleFlags.toDouble())

                                    // Extra, let's export some text metadata too
                                    if (format.averageBitrate != Format.NO_VALUE) {
                                        trackMap.putDouble("averageBitrate", format.averageBitrate.toDouble())
                                    }
                                    if (format.peakBitrate != Format.NO_VALUE) {
                                        trackMap.putDouble("peakBitrate", format.peakBitrate.toDouble())
                                    }
                                    format.codecs?.let {
                                        trackMap.putString("codecs", it)
                                    }
                                    if (format.accessibilityChannel != Format.NO_VALUE) {
                                        trackMap.putDouble("accessibilityChannel", format.accessibilityChannel.toDouble())
                                    }

                                    textTracks.pushMap(trackMap)

                                    // Push override if needed for text track
                                    if (trackIndex == selectedTextTrackIndex && trackBuilder != null) {
                                        trackBuilder.addOverride(
                                            TrackSelectionOverride(
                                                group.mediaTrackGroup,
                                                selectedTextTrackIndex,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Parameters are set back only after every group has been visited, so all
                // overrides land in one update.
                trackBuilder?.let {
                    trackSelector?.setParameters(it)
                }
                // The event goes out only when a dispatcher exists for this view's id; otherwise
                // the track lists are built but not sent. Duration is whatever the player reports
                // at this point, which may be its unset value.
                if (eventDispatcher != null) {
                    val event = Arguments.createMap()
                    event.putDouble("currentTime", p.currentPosition.toDouble())
                    event.putDouble("duration", p.duration.toDouble())
                    // Putting tracks information
                    event.putArray("videoTracks", videoTracks)
                    event.putArray("audioTracks", audioTracks)
                    event.putArray("textTracks", textTracks)
                    // Size & Aspect Ratio
                    val naturalSize = Arguments.createMap()
                    naturalSize.putDouble("width", videoWidth.toDouble())
                    naturalSize.putDouble("height", videoHeight.toDouble())
                    // Equal width and height count as portrait.
                    naturalSize.putString("orientation", if (videoWidth > videoHeight) "landscape" else "portrait")
                    event.putMap("naturalSize", naturalSize)
                    // Dispatch event
                    eventDispatcher.dispatchEvent(OnMetadataLoadedEvent(surfaceId, getId(), event))
                }
            }
        }
    }

    // Events
    inner class VideoBufferingEvent(surfaceId: Int, viewId: Int, private val isBuffering: Boolean) :
        Event<VideoBufferingEvent>(surfaceId, viewId) {
        override fun getEventName(): String {
            return "topVideoBuffer"
        }

        override fun getEventData(): WritableMap {
            val event: WritableMap = Arguments.createMap()
            event.putBoolean("isBuffering", isBuffering)
            return event
        }
    }

    /**
     * Sends topVideoBuffer with the flag, but only while a player exists, so calls after release
     * send nothing.
     */
    fun onVideoBuffering(isBuffering: Boolean) {
        player?.let { _ ->
            val reactContext = context as ReactContext
            val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
            val eventDispatcher =
                UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId())
            if (eventDispatcher != null) {
                eventDispatcher.dispatchEvent(VideoBufferingEvent(surfaceId, getId(), isBuffering))
            }
        }
    }

    inner class OnProgressEvent(
        surfaceId: Int,
        viewId: Int,
        private val currentTime: Double,
        private val playableDuration: Double,
        private val seekableDuration: Double,
    ) : Event<OnProgressEvent>(surfaceId, viewId) {
        override fun getEventName(): String {
            return "topVideoProgress"
        }

        /**
         * Position and playable duration come from updateProgress, and seekableDuration is the
         * player's duration, all in milliseconds as Double.
         */
        override fun getEventData(): WritableMap {
            val event: WritableMap = Arguments.createMap()
            event.putDouble("currentTime", currentTime)
            event.putDouble("playableDuration", playableDuration)
            event.putDouble("seekableDuration", seekableDuration)
            return event
        }
    }

    /**
     * Builds and dispatches a progress event for this view; it is skipped when there is no player
     * or no dispatcher for the view id.
     */
    fun emitProgressEvent(currentTime: Double, playableDuration: Double, seekableDuration: Double) {
        player?.let { _ ->
            val reactContext = context as ReactContext
            val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
            val eventDispatcher =
                UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId())
            if (eventDispatcher != null) {
                eventDispatcher.dispatchEvent(
                    OnProgressEvent(
                        surfaceId,
                        getId(),
                        currentTime,
                        playableDuration,
                        seekableDuration,
                    ),
                )
            }
        }
    }

    inner class OnEndedEvent(surfaceId: Int, viewId: Int) : Event<OnEndedEvent>(surfaceId, viewId) {
        override fun getEventName(): String {
            return "topVideoEnd"
        }

        override fun getEventData(): WritableMap {
            return Arguments.createMap()
        }
    }

    /**
     * Clears videoStarted before sending topVideoEnd, so the next ready state repeats the load
     * work; sends nothing without a player.
     */
    fun onVideoEnded() {
        player?.let { _ ->
            videoStarted = false
            val reactContext = context as ReactContext
            val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
            val eventDispatcher =
                UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId())
            eventDispatcher?.dispatchEvent(OnEndedEvent(surfaceId, getId()))
        }
    }

    inner class OnErrorEvent(surfaceId: Int, viewId: Int, private val error: WritableMap) :
        Event<OnErrorEvent>(surfaceId, viewId) {
        override fun getEventName(): String {
            return "topVideoError"
        }

        override fun getEventData(): WritableMap {
            return error
        }
    }

    /**
     * Clears videoStarted and forwards the error map prepared by the player listener as
     * topVideoError; sends nothing without a player.
     */
    fun onVideoError(error: WritableMap) {
        player?.let { _ ->
            videoStarted = false
            val reactContext = context as ReactContext
            val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
            val eventDispatcher =
                UIManagerHelper.getEventDispatcherForReactTag(reactContext, getId())
            eventDispatcher?.dispatchEvent(OnErrorEvent(surfaceId, getId(), error))
        }
    }
}
