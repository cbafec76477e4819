/*
 * Runs an embedded NanoHTTPD server that leaves the answer to each request to JavaScript. For each
 * request, serve builds an id and a map describing the method, uri, query, headers and body, then
 * emits that map as an event named after the app. The serving thread then polls the responses map
 * until JS calls response, transfer or transferRange with the same id and a Response is stored
 * under it. The map is concurrent because the reply methods write it from the JS side while serve
 * threads read and remove entries.
 */
package syrovan.reactnative.httpserver

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import syrovan.reactnative.blobdata.DataFormat

import fi.iki.elonen.NanoHTTPD

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

class HttpServer(
  // 需要提供app标识，用于区分不同的应用。在RN中，一个应用可能会启动多个HttpServer,他们共用一个emitter
  val app: String,
  val listenPort: Int,
  val reactContext: ReactApplicationContext
) : NanoHTTPD(listenPort) {
  val responses = ConcurrentHashMap<String, Response>()

  override fun serve(session: IHTTPSession): Response? {
    // The id is the current time in milliseconds plus a random number below 1000000, for example
    // 12345_678. Two requests in the same millisecond share an id only if both draw the same
    // number.
    val requestId =
      String.format("%d_%d", System.currentTimeMillis(), Random().nextInt(1000000))
    // Upper-casing makes the method checks below match regardless of how NanoHTTPD spells the
    // enum.
    val method = session.method.toString().uppercase()

    // emit request to js
    val params = Arguments.createMap().apply {
        putString("requestId", requestId)
        putString("method", method)
        putString("uri", session.uri)
        putString("queryString", session.queryParameterString)
        putString("remoteIpAddress", session.remoteIpAddress)
    }

    val headers = Arguments.createMap().apply {
        val headers: Map<String, String> = session.headers
        val keys: Set<String> = headers.keys
        for (key in keys) {
            putString(key, headers[key])
        }
    }
    params.putMap("headers", headers)

    // POST, PUT and PATCH carry bodies, and DELETE is read the same way. Other methods such as GET
    // skip body handling entirely.
    val hasBody=method=="POST"||method=="PUT"||method=="PATCH"
    if(method=="DELETE"||hasBody){
      try{
        val inputStream = session.inputStream
        // Without a content-length header no raw body is attached. A non-numeric value throws, and
        // the catch below still lets the request reach JS.
        val contentLength: Int? = session.headers["content-length"]?.toInt()
        if (contentLength != null) {
            val bytes = ByteArray(contentLength)
            // keep the body in the stream for parseBody below
            inputStream.mark(contentLength)
            // readFully blocks until exactly contentLength bytes are read, for example 512 for
            // content-length 512, so the blob holds the whole body even when it arrives in pieces.
            java.io.DataInputStream(inputStream).readFully(bytes)
            inputStream.reset()
            val blobData = DataFormat(reactContext).convertBytesToBlobData(bytes)
            params.putMap("body", blobData)
        } 

        // parse data to qs
        val files: Map<String, String> = HashMap()
        session.parseBody(files)

        // parsed form data is exposed through queryParameterString
        params.putString("data", session.queryParameterString)

      } catch (e: Exception) {
          // Any failure while reading or parsing is printed, and the event is still emitted,
          // possibly without body or data.
          e.printStackTrace()
      }
    }

    // send the request to js and wait until it puts the response into the map
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(String.format("%s:%s", app, EVENT_ID), params)
    // The loop checks every 8 ms, so each pending request keeps its server thread busy until JS
    // stores a reply.
    while (true) {
      when (val response = responses[requestId]) {
        null -> try {
          Thread.sleep(8)
        } catch (e: Exception) {
          e.printStackTrace()
        }
        else -> {
          // Removing the entry once it is served keeps a later lookup from returning the same
          // Response.
          responses.remove(requestId)
          return response
        }
      }
    }
  }

  fun response(requestId: String, statusCode: Int, mimeType: String, body: String) {
    // A code NanoHTTPD does not list, such as 299, gets an ad hoc status whose description is the
    // number followed by a space.
    val status = Response.Status.lookup(statusCode) ?: object : Response.IStatus {
      override fun getDescription() = "$statusCode "
      override fun getRequestStatus() = statusCode
    }
    val response = newFixedLengthResponse(status, mimeType, body)
    responses[requestId] = response
  }

  fun transfer(requestId: String, mimeType: String, path: String) {
    // read file
    try {
      val file = File(path)
      val size = file.length()
      val inputStream = FileInputStream(file)
      // The file is streamed with a fixed length equal to its size. Accept-Ranges tells clients
      // they may follow up with Range requests, which JS answers through transferRange.
      val response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, size)
      response.addHeader("Accept-Ranges", "bytes")
      response.addHeader("Content-Length", size.toString())
      responses[requestId] = response
    } catch (e: FileNotFoundException) {
      // 404
      e.printStackTrace()
      responses[requestId] = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html; charset=UTF-8", "Not Found")
    }
  }

  fun transferRange(requestId: String, mimeType: String, path: String, begin: Long, end: Long) {
    // read file
    try {
      val file = File(path)
      val size = file.length()
      // A negative end means an open-ended range. For example, begin 100 on a 1000-byte file sends
      // 900 bytes with Content-Range bytes 100-999/1000. A negative end with begin at or past size
      // falls to the else branch, where begin > end gives 416.
      if (end < 0 && begin < size) {
        // 传输某个位置开始的所有数据
        val inputStream = FileInputStream(file)
        inputStream.skip(begin)
        val response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, size - begin)
        response.addHeader("Accept-Ranges", "bytes")
        response.addHeader("Content-Range", String.format("bytes %s-%s/%s", begin, size - 1, size))
        responses[requestId] = response
      } else {
        // 传输某个范围的数据
        if (begin > end || begin >= size || end >= size) {
          // 416
          val response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, mimeType, "Range Not Satisfiable")
          responses[requestId] = response
        } else {
          // Reached only when begin <= end < size, and end is inclusive, hence the +1. For
          // example, 10-19 on a 1000-byte file sends 10 bytes, while 0-1000 is refused because the
          // last valid index is 999.
          val inputStream = FileInputStream(file)
          inputStream.skip(begin)
          val response =
            newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, end - begin + 1)
          response.addHeader("Accept-Ranges", "bytes")
          response.addHeader("Content-Range", String.format("bytes %s-%s/%s", begin, end, size))
          responses[requestId] = response
        }
      }
    } catch (e: FileNotFoundException) {
      // 404
      e.printStackTrace()
      responses[requestId] = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html; charset=UTF-8", "Not Found")
    } catch (e: IOException) {
      // 416
      e.printStackTrace()
      // Other I/O failures, such as a failing skip, are also answered with 416 instead of 404.
      responses[requestId] = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, mimeType, "Range Not Satisfiable")
    }
  }

  companion object {
    const val TAG = "HttpServer"
    /**
     * The app name and a colon are prefixed to this id, for example demo:HttpServerRequest, so JS
     * listeners must subscribe to that combined name.
     */
    const val EVENT_ID = "HttpServerRequest"
  }
}
