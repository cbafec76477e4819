/*
 * Robolectric tests drive the video view manager found through the app's package list. Each test
 * sets props through updateProperties or sends commands through receiveCommand, then idles the
 * main looper until an event of the expected name appears in host.events. The media is a
 * one-second generated WAV tone, read from a file or served by a local HTTP server; one test
 * instead points at a socket that never answers. Each test gets a new view, and release runs after
 * every test.
 */
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Player
import com.facebook.react.PackageList
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import syrovan.reactnative.video.ReactNativeVideoViewManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {
  private val host = host()
  /**
   * single throws unless exactly one view manager across all packages has this name.
   */
  private val manager = PackageList(RuntimeEnvironment.getApplication()).packages.flatMap { it.createViewManagers(host) }.single { it.name == "ReactNativeVideoView" } as ReactNativeVideoViewManager
  private val themed = ThemedReactContext(host, host, "Syrovan", 1)
  private val view = manager.createView(11, themed, null, null, JSResponderHandler())
  private val tone = wav(1000)

  /** A mono 16-bit 8 kHz WAV file of the given length. */
  private fun wav(millis: Int): File {
    // At 8 kHz there are 8 samples per millisecond, so 1000 ms gives 8000 samples, 16000 data
    // bytes and a 16044-byte buffer.
    val samples = 8 * millis
    val buffer = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size counts everything after its own field, which is 36 header bytes plus the data.
    // The fmt chunk declares 16 bytes, PCM format 1, 1 channel, 8000 Hz, 16000 bytes per second
    // (8000 × 2), 2-byte frames and 16 bits.
    buffer.put("RIFF".toByteArray()).putInt(36 + 2 * samples).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(2 * samples)
    for (i in 0 until samples) buffer.putShort((Math.sin(i * 0.3) * 8000).toInt().toShort())
    // Every call writes the same file name, so a later call overwrites the earlier tone.
    return File(host.cacheDir, "tone.wav").apply { writeBytes(buffer.array()) }
  }

  /**
   * pairs alternate prop name and value.
   */
  private fun props(vararg pairs: Any) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*pairs)))

  /** Idles the main looper in 50 ms steps until JS received the event, 10 s at most. */
  private fun awaitEvent(name: String): ReadableMap? {
    repeat(200) {
      // Events recorded before the call also match, and lastOrNull returns the newest one.
      host.events.lastOrNull { it.first == name }?.let { return it.second as ReadableMap? }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      // idleFor only runs the main looper, so the short real sleep gives the player's other
      // threads time to post their work back to it.
      Thread.sleep(5)
    }
    throw AssertionError("no $name in ${host.eventNames().distinct()}")
  }

  @After fun release() = manager.receiveCommand(view, "release", JavaOnlyArray())

  @Test
  fun playsAFileToTheEnd() {
    props("source", JavaOnlyMap.of("uri", "file://" + tone.path))
    val load = awaitEvent("topVideoLoad")!!
    // 8000 samples at 8000 Hz is exactly 1000 ms.
    assertEquals(1000.0, load.getDouble("duration"), 0.0)
    assertEquals(1, load.getArray("audioTracks")!!.size())
    awaitEvent("topVideoEnd")
    assertTrue(host.eventNames().containsAll(listOf("topVideoBuffer", "topVideoProgress")))
  }

  @Test
  fun propsCommandsAndHostLifecycle() {
    props("source", JavaOnlyMap.of("uri", "file://" + tone.path), "paused", true)
    awaitEvent("topVideoLoad")
    val player = view.player!!
    assertFalse(player.playWhenReady)
    props("paused", false)
    assertTrue(player.playWhenReady)
    props("volume", 0.5, "repeat", true, "rate", 1.5, "progressUpdateInterval", 100.0)
    assertEquals(listOf(0.5f, Player.REPEAT_MODE_ALL, 1.5f, 100L),
        listOf(player.volume, player.repeatMode, player.playbackParameters.speed, view.progressUpdateInterval))
    // An out-of-range volume, rate or interval is ignored, leaving the previous values, while
    // repeat false still applies.
    props("volume", 2.0, "rate", 0.0, "progressUpdateInterval", 0.0, "repeat", false)
    assertEquals(listOf(0.5f, Player.REPEAT_MODE_OFF, 1.5f, 100L),
        listOf(player.volume, player.repeatMode, player.playbackParameters.speed, view.progressUpdateInterval))
    props("muted", true)
    assertEquals(0f, player.volume)
    // A volume set while muted is kept and only applied when unmuted.
    props("volume", 0.25)
    assertEquals(0f, player.volume)
    props("muted", false)
    assertEquals(0.25f, player.volume)
    // -2 disables the audio track type, and -1 enables it again.
    props("selectedAudioTrackIndex", -2.0)
    assertTrue(player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO))
    props("selectedAudioTrackIndex", -1.0)
    assertFalse(player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO))

    manager.receiveCommand(view, "seek", JavaOnlyArray.of(500.0))
    assertEquals(500L, player.currentPosition)
    // A host pause stops playback only while playInBackground is off.
    host.onHostPause()
    assertFalse(player.playWhenReady)
    host.onHostResume(null)
    assertTrue(player.playWhenReady)
    props("playInBackground", true)
    host.onHostPause()
    assertTrue(player.playWhenReady)
    manager.receiveCommand(view, "release", JavaOnlyArray())
    assertNull(view.player)
  }

  @Test
  fun progressBeforeTheDurationIsKnown() {
    // a server that never answers: the player stays buffering and its duration unknown
    java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
      props("source", JavaOnlyMap.of("uri", "http://127.0.0.1:${server.localPort}/live"))
      awaitEvent("topVideoBuffer")
      // Sending UPDATE_PROGRESS directly forces a progress event even though the duration is still
      // unknown.
      view.progressHandler.sendEmptyMessage(view.UPDATE_PROGRESS)
      assertEquals(0.0, awaitEvent("topVideoProgress")!!.getDouble("currentTime"), 0.0)
    }
  }

  @Test
  fun missingFileIsAnError() {
    props("source", JavaOnlyMap.of("uri", "file://" + tone.path + ".none"))
    assertTrue(awaitEvent("topVideoError")!!.getString("errorString")!!.startsWith("ERROR_CODE_IO"))
  }

  @Test
  fun httpSourceWithHeadersAndCustomIp() {
    var token: String? = null
    // Port 0 picks a free port. NanoHTTPD stores header names lowercased, so X-Token is read back
    // as x-token.
    val server = object : NanoHTTPD("127.0.0.1", 0) {
      override fun serve(session: IHTTPSession): Response {
        token = session.headers["x-token"]
        return newFixedLengthResponse(Response.Status.OK, "audio/wav", tone.inputStream(), tone.length())
      }
    }.apply { start() }
    try {
      // The request can only reach the server because customIP maps the host name to 127.0.0.1.
      props("source", JavaOnlyMap.of("uri", "http://video.syrovan.test:${server.listeningPort}/tone.wav", "customIP", "127.0.0.1",
          "headers", JavaOnlyArray.of(JavaOnlyMap.of("key", "X-Token", "value", "secret"))))
      assertEquals(1000.0, awaitEvent("topVideoLoad")!!.getDouble("duration"), 0.0)
      assertEquals("secret", token)
    } finally {
      // The server stops even when an assertion fails.
      server.stop()
    }
  }
}
