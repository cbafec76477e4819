/*
 * Runs the HTTP client module against a NanoHTTPD server on a free local port whose paths give
 * fixed bytes, a redirect, a cookie, a slow reply, or an echo of the method, body and a few
 * headers. request() fills the module's long argument list with defaults and waits on the
 * JsPromise; result() reads the map a successful request resolves with. Tests cover request and
 * response body types, saving to a file, redirects, the cookie jar, rejections and progress events
 * read back from host.events.
 */
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syrovan.reactnative.blobdata.DataFormat
import syrovan.reactnative.http.ReactNativeHttpModule
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HttpTest {
  private val host = host()
  private val http: ReactNativeHttpModule = host.module("ReactNativeHttp")
  private val server = object : NanoHTTPD("127.0.0.1", 0) {
    override fun serve(session: IHTTPSession): Response {
      // Exactly content-length bytes are read, and none without that header, so a chunked upload
      // echoes an empty body.
      val length = session.headers["content-length"]?.toInt() ?: 0
      val body = String(session.inputStream.readNBytes(length))
      // /bytes sends (it + 254).toByte() for 0 to 2, that is 254, 255 and 0; /redirect answers 301
      // to /echo; /cookie echoes the cookie header and sets a=1; /slow waits 1.5 s; any other path
      // echoes.
      return when (session.uri) {
        "/bytes" -> newFixedLengthResponse(Response.Status.OK, "application/octet-stream", ByteArray(3) { (it + 254).toByte() }.inputStream(), 3)
        "/redirect" -> newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "").apply { addHeader("Location", "/echo") }
        "/cookie" -> newFixedLengthResponse("cookie=" + session.headers["cookie"]).apply { addHeader("Set-Cookie", "a=1; Path=/") }
        "/slow" -> { Thread.sleep(1500); newFixedLengthResponse("late") }
        else -> newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8",
            "${session.method} $body ${session.headers["content-type"]} ${session.headers["x-test"]} ${session.headers["transfer-encoding"]}")
      }
    }
  }.apply { start() }
  /**
   * listeningPort is read after start(), so it is the port actually bound.
   */
  private val url = "http://127.0.0.1:${server.listeningPort}"

  @After fun stop() = server.stop()

  private fun request(
      path: String,
      method: String = "GET",
      body: ReadableMap? = null,
      headers: ReadableMap = JavaOnlyMap(),
      responseType: String? = null,
      filePath: String? = null,
      expectedContentType: String? = null,
      followRedirects: Boolean = true,
      useCookieJar: Boolean = false,
      callbackIds: ReadableMap? = null,
      chunked: Boolean = false,
      timeout: Double = 0.0,
      fullUrl: String = url + path,
  ) = JsPromise().also {
    // The literal arguments stay the same for every test; only the named parameters vary.
    http.request(method, fullUrl, headers, body, timeout, 0.0, 0.0, useCookieJar, filePath, responseType,
        expectedContentType, followRedirects, callbackIds, false, chunked, it)
  }.await()

  private fun result(promise: JsPromise) = promise.value as ReadableMap

  @Test
  fun postsAStringAndReturnsText() {
    val response = result(request("/echo", "POST", JavaOnlyMap.of("string", "hé"),
        JavaOnlyMap.of("Content-Type", "text/plain", "X-Test", "1")))
    assertEquals(200, response.getInt("status"))
    // The echo reads method, body, content type, X-Test and transfer encoding; null for the last
    // shows a string body is sent with a fixed length.
    assertEquals("POST hé text/plain 1 null", response.getString("body"))
    assertEquals("$url/echo", response.getString("url"))
    // Response header names keep the server's casing.
    assertEquals("text/plain; charset=utf-8", response.getMap("headers")!!.getString("Content-Type"))
  }

  @Test
  fun responseTypesAndFilePath() {
    val dataFormat = DataFormat(host)
    // Bytes 254, 255, 0 come back as base64 "/v8A", as unsigned Doubles for byteArray, and as
    // signed bytes -2, -1, 0 inside blob data.
    assertEquals("/v8A", result(request("/bytes", responseType = "base64")).getString("body")!!.trim())
    assertEquals(listOf(254.0, 255.0, 0.0), result(request("/bytes", responseType = "byteArray")).getArray("body")!!.toArrayList())
    val blob = result(request("/bytes", responseType = "blobData")).getMap("body")!!
    assertArrayEquals(byteArrayOf(-2, -1, 0), dataFormat.convertBlobDataToBytes(blob))
    val file = File.createTempFile("http", ".bin")
    // With filePath the response body goes to the file and the result's body is null.
    val saved = result(request("/bytes", filePath = file.path))
    assertEquals(file.path, saved.getString("filePath"))
    assertNull(saved.getString("body"))
    assertArrayEquals(byteArrayOf(-2, -1, 0), file.readBytes())
    val bytesBody = JavaOnlyMap.of("byteArray", JavaOnlyArray.of(104, 105))
    // byteArray and blobData bodies are sent with no content type, so the echo shows null for it.
    assertEquals("PUT hi null null null", result(request("/echo", "PUT", bytesBody)).getString("body"))
    val blobBody = JavaOnlyMap.of("blobData", dataFormat.convertBytesToBlobData("ok".toByteArray()))
    assertEquals("POST ok null null null", result(request("/echo", "POST", blobBody)).getString("body"))
  }

  @Test
  fun redirectsAndCookies() {
    // A followed redirect reports the final url; unfollowed, the 301 and its Location header come
    // back as is.
    assertEquals("$url/echo", result(request("/redirect")).getString("url"))
    val notFollowed = result(request("/redirect", followRedirects = false))
    assertEquals(301, notFollowed.getInt("status"))
    assertEquals("/echo", notFollowed.getMap("headers")!!.getString("Location"))
    // The first call only stores the cookie in the jar; the second sends it back, and a call
    // without the jar sends none.
    request("/cookie", useCookieJar = true)
    assertEquals("cookie=a=1", result(request("/cookie", useCookieJar = true)).getString("body"))
    assertEquals("cookie=null", result(request("/cookie")).getString("body"))
  }

  @Test
  fun rejections() {
    // A content type other than the expected one rejects with a message naming the type received.
    assertTrue(request("/echo", expectedContentType = "application/json").error!!.contains("text/plain"))
    // A 300 ms timeout against the 1.5 s sleep of /slow rejects.
    assertNotNull(request("/slow", timeout = 300.0).error)
    val closedPort = ServerSocket(0).use { it.localPort }
    // Binding then closing a socket leaves a port with no listener, so the connection is refused;
    // a string that is not a url rejects as well.
    assertNotNull(request("", fullUrl = "http://127.0.0.1:$closedPort/").error)
    assertNotNull(request("", fullUrl = "not a url").error)
  }

  @Test
  fun progressEventsAndChunkedUpload() {
    val ids = JavaOnlyMap.of("uploadProgress", "up", "downloadProgress", "down")
    request("/bytes", callbackIds = ids)
    // Download progress reports loaded and total as 3 for the three bytes of /bytes.
    val down = host.events.last { it.first == "down" }.second as ReadableMap
    assertEquals(listOf(3.0, 3.0), listOf(down.getDouble("loaded"), down.getDouble("total")))
    // the test server reads no chunked body: this request goes last
    val response = result(request("/echo", "POST", JavaOnlyMap.of("string", "abc"), callbackIds = ids, chunked = true))
    assertEquals("POST  null null chunked", response.getString("body"))
    val up = host.events.first { it.first == "up" }.second as ReadableMap
    // Upload progress reports the three bytes of "abc" even though the upload is chunked.
    assertEquals(listOf(3.0, 3.0), listOf(up.getDouble("loaded"), up.getDouble("total")))
  }
}
