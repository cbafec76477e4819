/*
 * Exposes HttpServer to JavaScript as a TurboModule and keeps at most one server per app key in
 * httpServerMap. start creates and starts a server on the requested port, and stop shuts it down.
 * response, transfer and transferRange forward a JS reply to that app's server, where the waiting
 * serve call picks it up. Calls naming an app with no running server do nothing. getIp reports an
 * address clients can use to reach the device.
 */
package syrovan.reactnative.httpserver

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration

@ReactModule(name = ReactNativeHttpServerModule.NAME)
class ReactNativeHttpServerModule(reactContext: ReactApplicationContext) :
  NativeReactNativeHttpServerSpec(reactContext) {
  var httpServerMap: HashMap<String, HttpServer> = HashMap()

  override fun getName(): String {
    return NAME
  }

  override fun getIp(): String? {
    try {
      // Returns the first non-loopback IPv4 address in interface enumeration order, so with
      // several networks the pick follows that order. Returns null when there is none.
      val enumeration: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
      while (enumeration.hasMoreElements()) {
        val networkInterface = enumeration.nextElement()
        val interfaceAddresses: Enumeration<InetAddress> = networkInterface.getInetAddresses()
        while (interfaceAddresses.hasMoreElements()) {
          val address: InetAddress = interfaceAddresses.nextElement()
          if (!address.isLoopbackAddress && address is Inet4Address) {
            return address.hostAddress
          }
        }
      }
    } catch (e: SocketException) {
      e.printStackTrace()
    }
    return null
  }

  override fun start(app: String, port: Double, promise: Promise) {
    val httpServer = httpServerMap[app]
    if (httpServer != null) {
      // A repeated start for the same app resolves with the running server's port, even if a
      // different port was asked for.
      promise.resolve(httpServer.listenPort)
    } else if (port.toInt() in 1..65535) {
      try {
        val server = HttpServer(app, port.toInt(), reactApplicationContext)
        // start throws IOException when the port cannot be bound. The server is stored only after
        // it starts, so a failed start leaves no map entry.
        server.start()
        httpServerMap[app] = server
        promise.resolve(port.toInt())
      } catch (e: IOException) {
        e.printStackTrace()
        promise.reject("Error", e.message)
      }
    } else {
      promise.reject("Error", "Invalid port")
    }
  }

  override fun stop(app: String) {
    val httpServer = httpServerMap[app]
    if (httpServer != null) {
      httpServer.stop()
      // Dropping the entry lets a later start create a fresh server for this app.
      httpServerMap.remove(app)
    }
  }

  override fun response(
    app: String,
    requestId: String,
    statusCode: Double,
    mimeType: String,
    body: String
  ) {
    val httpServer = httpServerMap[app]
    httpServer?.response(requestId, statusCode.toInt(), mimeType, body)
  }

  // transfer file to client
  override fun transfer(
    app: String,
    requestId: String,
    mimeType: String,
    filePath: String
  ) {
    val httpServer = httpServerMap[app]
    httpServer?.transfer(requestId, mimeType, filePath)
  }

  // transfer file to client with range request
  override fun transferRange(
    app: String,
    requestId: String,
    mimeType: String,
    filePath: String,
    rangeBegin: Double,
    rangeEnd: Double
  ) {
    val httpServer = httpServerMap[app]
    // A negative rangeEnd selects the open-ended branch in HttpServer.transferRange.
    httpServer?.transferRange(requestId, mimeType, filePath, rangeBegin.toLong(), rangeEnd.toLong())
  }

  companion object {
    const val NAME = "ReactNativeHttpServer"
  }
}
