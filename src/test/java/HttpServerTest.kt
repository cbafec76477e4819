/*
 * Starts the HTTP server module, named "app", on a free local port and talks to it with OkHttp or
 * a raw socket. Each incoming request reaches host.jsListener, standing in for JS, which records
 * the request map and answers through response, transfer or transferRange, chosen by the uri.
 * Tests then check both what the client got back and what the request map carried. The server is
 * stopped after each test.
 */
import com.facebook.react.bridge.ReadableMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syrovan.reactnative.blobdata.DataFormat
import syrovan.reactnative.httpserver.ReactNativeHttpServerModule
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class HttpServerTest {
  private val host = host()
  private val server: ReactNativeHttpServerModule = host.module("ReactNativeHttpServer")
  /**
   * Binding port 0 and closing again gives a port that was free at that moment.
   */
  private val port = ServerSocket(0).use { it.localPort }
  private val client = OkHttpClient()
  /**
   * Ten known bytes, served whole by /file and in parts by the range paths.
   */
  private val file = File.createTempFile("served", ".bin").apply { writeBytes("0123456789".toByteArray()) }
  private val requests = ArrayList<ReadableMap>()

  init {
    // JS's side: answers each request event on the JS thread
    host.jsListener = { name, data ->
      val request = data as ReadableMap
      val id = request.getString("requestId")!!
      requests.add(request)
      val uri = request.getString("uri")!!
      when {
        // /file sends the whole file and /missing names a file that does not exist, answered with
        // 404; any other uri gets status 201, text/plain and the method followed by the request's
        // data, which is null for a GET.
        uri == "/file" -> server.transfer("app", id, "application/octet-stream", file.path)
        uri == "/missing" -> server.transfer("app", id, "text/plain", file.path + ".none")
        uri.startsWith("/range/") -> {
          // A uri such as /range/2_4 gives begin 2.0 and end 4.0, both inclusive; an end of -1
          // means the last byte, as /range/7_-1 answering bytes 7-9/10 shows.
          val (begin, end) = uri.removePrefix("/range/").split("_").map { it.toDouble() }
          server.transferRange("app", id, "application/octet-stream", file.path, begin, end)
        }
        else -> server.response("app", id, 201.0, "text/plain", "${request.getString("method")} ${request.getString("data")}")
      }
      assertEquals("app:HttpServerRequest", name)
    }
  }

  @After fun stop() = server.stop("app")

  /**
   * A successful start resolves with the port number it bound.
   */
  private fun start(port: Int) = JsPromise().also { server.start("app", port.toDouble(), it) }.await()

  /**
   * A body makes the request a POST; X-Test is always sent so header passing can be checked, and
   * it arrives lowercased as x-test.
   */
  private fun call(path: String, body: String? = null, type: String = "application/x-www-form-urlencoded", range: String? = null) =
      client.newCall(Request.Builder().url("http://127.0.0.1:$port$path")
          .apply { body?.let { post(it.toRequestBody(type.toMediaType())) } }
          .apply { range?.let { header("Range", it) } }.header("X-Test", "1").build()).execute()

  @Test
  fun getReachesJsAndJsAnswers() {
    assertEquals(port, start(port).value)
    val response = call("/hello?x=1")
    // 201 and "GET null" are what the listener's fallback branch sends for a GET.
    assertEquals(listOf(201, "GET null"), listOf(response.code, response.body!!.string()))
    assertTrue(response.header("Content-Type")!!.startsWith("text/plain"))
    val request = requests.single()
    assertEquals(listOf("GET", "/hello", "x=1", "127.0.0.1", "1"),
        listOf(request.getString("method"), request.getString("uri"), request.getString("queryString"),
            request.getString("remoteIpAddress"), request.getMap("headers")!!.getString("x-test")))
  }

  @Test
  fun postsKeepTheirBodyAndFormDataWithoutWaiting() {
    start(port)
    val started = System.currentTimeMillis()
    // data holds the form fields for the url-encoded post and the query string for the text post;
    // both answers within 2 seconds show the server does not wait for more body than
    // Content-Length.
    assertEquals("POST a=1&b=2", call("/form", "a=1&b=2").body!!.string())
    assertEquals("POST q=1", call("/text?q=1", "plain", "text/plain").body!!.string())
    assertTrue(System.currentTimeMillis() - started < 2000)
    // Alongside data, the raw body bytes reach JS as blob data.
    assertArrayEquals("a=1&b=2".toByteArray(), DataFormat(host).convertBlobDataToBytes(requests[0].getMap("body")!!))
  }

  @Test
  fun aBodyThatArrivesInPiecesReachesJsWhole() {
    start(port)
    // 20000 bytes from a fixed seed; only the first 1000 go with the headers and the rest follow
    // 300 ms later, so the body arrives in two pieces.
    val body = Random(1).nextBytes(20000)
    Socket("127.0.0.1", port).use { socket ->
      val out = socket.getOutputStream()
      out.write("POST /upload HTTP/1.1\r\nHost: x\r\nContent-Type: application/octet-stream\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body.copyOf(1000))
      out.flush()
      Thread.sleep(300)
      out.write(body, 1000, body.size - 1000)
      // Connection: close ends readBytes when the server closes the socket after answering.
      assertTrue(String(socket.getInputStream().readBytes()).startsWith("HTTP/1.1 201"))
    }
    assertArrayEquals(body, DataFormat(host).convertBlobDataToBytes(requests.single().getMap("body")!!))
  }

  @Test
  fun startStopAndIp() {
    start(port)
    // Starting a server that is already running resolves with the port it already has, not port +
    // 1.
    assertEquals(port, start(port + 1).value)
    server.stop("app")
    // Once stopped, the port refuses connections, which OkHttp reports as an IOException.
    assertTrue(runCatching { call("/") }.exceptionOrNull() is IOException)
    // Port 0 and port 70000, above 65535, are both rejected.
    assertNotNull(JsPromise().also { server.start("other", 0.0, it) }.await().error)
    assertNotNull(JsPromise().also { server.start("other", 70000.0, it) }.await().error)
    // A port held by another socket makes start reject.
    ServerSocket(port).use { assertNotNull(start(port).error) }
    // When getIp returns an address, it is IPv4 and not loopback.
    server.getIp()?.let { assertFalse(InetAddress.getByName(it).isLoopbackAddress || InetAddress.getByName(it) !is Inet4Address) }
  }

  @Test
  fun transfersFilesAndRanges() {
    start(port)
    val whole = call("/file")
    // A whole-file transfer answers 200 and advertises byte ranges.
    assertEquals(listOf(200, "bytes", "0123456789"), listOf(whole.code, whole.header("Accept-Ranges"), whole.body!!.string()))
    val range = call("/range/2_4")
    // Range ends are inclusive: 2 to 4 sends three bytes with Content-Range bytes 2-4/10.
    assertEquals(listOf(206, "bytes 2-4/10", "234"), listOf(range.code, range.header("Content-Range"), range.body!!.string()))
    val tail = call("/range/7_-1")
    assertEquals(listOf(206, "bytes 7-9/10", "789"), listOf(tail.code, tail.header("Content-Range"), tail.body!!.string()))
    // End 10 is past the last byte, 9, and begin 6 after end 5 is empty; both answer 416.
    assertEquals(416, call("/range/5_10").code)
    assertEquals(416, call("/range/6_5").code)
    assertEquals(404, call("/missing").code)
  }
}
