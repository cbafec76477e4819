/*
 * Runs HTTP requests for JS with OkHttp. request builds a client for each call from one shared
 * base client and cookie jar, sets the headers and body, and enqueues the call. The callback
 * resolves the promise with the status, the headers, the final URL and the body, which is written
 * to a file or converted according to responseType. Upload and download progress are sent as
 * device events named by the ids in callbackIds. Calls made with autoCancel stay in a synchronized
 * set until they finish, so invalidate can cancel the ones still running.
 */
package syrovan.reactnative.http

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

import syrovan.reactnative.blobdata.DataFormat

import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpMethod

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.CookieManager
import java.util.Collections
import java.util.concurrent.TimeUnit

@ReactModule(name = ReactNativeHttpModule.NAME)
class ReactNativeHttpModule(reactContext: ReactApplicationContext) :
  NativeReactNativeHttpSpec(reactContext) {
  /**
   * Every per-request client comes from newBuilder on this one, so they all share its connection
   * pool and dispatcher.
   */
  private val client = OkHttpClient()
  /**
   * An in-memory cookie store shared by all requests that set useCookieJar; it lasts as long as
   * the module and is not persisted.
   */
  private val cookieJar = JavaNetCookieJar(CookieManager())
  /**
   * Synchronized because calls are added on the caller's thread and removed on OkHttp's callback
   * threads.
   */
  private val autoCancelCalls: MutableSet<Call> = Collections.synchronizedSet(HashSet())

  override fun getName(): String {
    return NAME
  }

  override fun request(
    method: String,
    url: String,
    headers: ReadableMap,
    body: ReadableMap?,
    timeout: Double,
    connectTimeout: Double,
    readTimeout: Double,
    useCookieJar: Boolean,
    filePath: String?,
    responseType: String?,
    expectedContentType: String?,
    followRedirects: Boolean,
    callbackIds: ReadableMap?,
    autoCancel: Boolean,
    isTransferEncodingChunked: Boolean,
    promise: Promise
  ) {
    val dataFormat = DataFormat(reactApplicationContext)
    val call: Call
    try {
      // Timeouts arrive as millisecond doubles and are truncated, so 1500.9 becomes 1500; OkHttp
      // reads 0 as no timeout, and a negative value throws, which the catch below turns into a
      // rejection.
      val httpClient = client.newBuilder()
        .callTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
        .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
        .cookieJar(if (useCookieJar) cookieJar else CookieJar.NO_COOKIES)
        .followRedirects(followRedirects)
        .followSslRedirects(followRedirects)
        .build()
      val builder = Request.Builder().url(url)
      var mediaType: MediaType? = null
      // header replaces any earlier value for the same name, and non-string values become text
      // through toString.
      for ((key, value) in headers.toHashMap()) {
        builder.header(key, value.toString())
        if (key.equals("Content-Type", ignoreCase = true)) {
          mediaType = value.toString().toMediaTypeOrNull()
        }
      }
      // The body map is checked for string first, then byteArray, then blobData. If the matching
      // key holds null, or none of the keys is present, the body is empty. A string body is
      // encoded as utf-8 unless a charset is given.
      var requestBody: RequestBody? = body?.let {
        val bytes = when {
          it.hasKey("string") -> dataFormat.convertStringToBytes(
            it.getString("string") ?: "",
            (if (it.hasKey("charset")) it.getString("charset") else null) ?: "utf-8"
          )
          it.hasKey("byteArray") -> it.getArray("byteArray")?.let { array -> dataFormat.convertByteArrayToBytes(array) }
          it.hasKey("blobData") -> it.getMap("blobData")?.let { blobData -> dataFormat.convertBlobDataToBytes(blobData) }
          else -> null
        } ?: ByteArray(0)
        RequestBodyUtil.create(mediaType, bytes)
      }
      // OkHttp requires a body for methods such as POST and PUT, so these get an empty one. A body
      // given with GET or HEAD makes builder.method throw, which rejects the promise.
      if (requestBody == null && HttpMethod.requiresRequestBody(method)) {
        requestBody = RequestBodyUtil.create(mediaType, ByteArray(0))
      }
      val uploadProgressId = callbackIds?.takeIf { it.hasKey("uploadProgress") }?.getString("uploadProgress")
      // The body is wrapped only when it must be sent chunked or when JS asked for upload
      // progress.
      if (requestBody != null && (isTransferEncodingChunked || uploadProgressId != null)) {
        requestBody = ProgressRequestBody(requestBody, isTransferEncodingChunked) { loaded, total ->
          uploadProgressId?.let { emitProgress(it, loaded, total) }
        }
      }
      builder.method(method, requestBody)
      call = httpClient.newCall(builder.build())
    } catch (e: Exception) {
      promise.reject("Error", e.message)
      return
    }
    if (autoCancel) {
      autoCancelCalls.add(call)
    }
    val downloadProgressId = callbackIds?.takeIf { it.hasKey("downloadProgress") }?.getString("downloadProgress")
    // OkHttp runs these callbacks on its dispatcher threads, not on the thread that called
    // request.
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        // A call cancelled by invalidate also arrives here, so its promise is rejected too.
        autoCancelCalls.remove(call)
        promise.reject("Error", e.message)
      }

      override fun onResponse(call: Call, response: Response) {
        try {
          response.use {
            val contentType = response.header("Content-Type")
            // This is a prefix match, so "application/json" accepts "application/json;
            // charset=utf-8", and a missing header is rejected. The return leaves onResponse, but
            // use still closes the response and finally still removes the call.
            if (expectedContentType != null && contentType?.startsWith(expectedContentType) != true) {
              promise.reject("Error", "Unexpected content type: $contentType")
              return
            }
            val result = Arguments.createMap()
            result.putInt("status", response.code)
            val responseHeaders = Arguments.createMap()
            for (name in response.headers.names()) {
              // A header that appears several times is sent as one value joined with ", ".
              responseHeaders.putString(name, response.headers(name).joinToString(", "))
            }
            result.putMap("headers", responseHeaders)
            result.putString("url", response.request.url.toString())
            val responseBody = response.body!!
            if (filePath != null) {
              // The file is written from its start, and the stream is closed even if reading
              // fails.
              File(filePath).outputStream().use { readBody(responseBody, it, downloadProgressId) }
              result.putString("filePath", filePath)
            } else {
              val output = ByteArrayOutputStream()
              readBody(responseBody, output, downloadProgressId)
              val bytes = output.toByteArray()
              // Base64.DEFAULT breaks the text into lines. Any other or null responseType decodes
              // the body as text in the response's charset, or in UTF-8 if it names none.
              when (responseType) {
                "base64" -> result.putString("body", Base64.encodeToString(bytes, Base64.DEFAULT))
                "byteArray" -> result.putArray("body", dataFormat.convertBytesToByteArray(bytes))
                "blobData" -> result.putMap(
                  "body",
                  dataFormat.convertBytesToBlobData(bytes, responseBody.contentType()?.toString() ?: "application/octet-stream")
                )
                else -> result.putString(
                  "body",
                  String(bytes, responseBody.contentType()?.charset() ?: Charsets.UTF_8)
                )
              }
            }
            promise.resolve(result)
          }
        } catch (e: Exception) {
          promise.reject("Error", e.message)
        } finally {
          autoCancelCalls.remove(call)
        }
      }
    })
  }

  /**
   * Copies the body in reads of up to 8192 bytes and sends an event after each read. A 20,000-byte
   * body therefore gives at least three events. total is -1 when the length is unknown, and JS
   * receives it as -1.
   */
  private fun readBody(body: ResponseBody, output: OutputStream, progressId: String?) {
    val total = body.contentLength()
    val source = body.byteStream()
    val buffer = ByteArray(8192)
    var loaded = 0L
    while (true) {
      val count = source.read(buffer)
      if (count < 0) break
      output.write(buffer, 0, count)
      loaded += count
      progressId?.let { emitProgress(it, loaded, total) }
    }
  }

  /**
   * Long values are sent as doubles because the bridge map has no long type.
   */
  private fun emitProgress(id: String, loaded: Long, total: Long) {
    val params = Arguments.createMap()
    params.putDouble("loaded", loaded.toDouble())
    params.putDouble("total", total.toDouble())
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(id, params)
  }

  override fun invalidate() {
    // Iterating a synchronized set needs its lock held, since callbacks can remove calls at the
    // same moment.
    synchronized(autoCancelCalls) {
      autoCancelCalls.forEach { it.cancel() }
      autoCancelCalls.clear()
    }
    super.invalidate()
  }

  // sends the body chunked (no Content-Length) when asked, and reports how much of it went out
  private class ProgressRequestBody(
    val delegate: RequestBody,
    val chunked: Boolean,
    val onProgress: (Long, Long) -> Unit
  ) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    /**
     * -1 tells OkHttp the length is unknown, which makes it send the body with Transfer-Encoding:
     * chunked.
     */
    override fun contentLength(): Long = if (chunked) -1 else delegate.contentLength()

    override fun isOneShot(): Boolean = delegate.isOneShot()

    override fun writeTo(sink: BufferedSink) {
      // The delegate's real length is reported as the total even when the body is sent chunked.
      val total = delegate.contentLength()
      // Bytes are counted as the buffered sink flushes segments into this sink, so events come per
      // segment, not per byte.
      val counting = object : ForwardingSink(sink) {
        var loaded = 0L
        override fun write(source: Buffer, byteCount: Long) {
          super.write(source, byteCount)
          loaded += byteCount
          onProgress(loaded, total)
        }
      }.buffer()
      delegate.writeTo(counting)
      // Without this flush, bytes still held in the wrapping buffer would never reach the real
      // sink, and the last progress event would not be sent.
      counting.flush()
    }
  }

  companion object {
    const val NAME = "ReactNativeHttp"
  }
}
