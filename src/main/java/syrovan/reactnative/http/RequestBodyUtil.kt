/*
 * Wraps a byte array as an OkHttp request body that carries the given media type, which may be
 * null. The body always writes the whole array at once. It is marked one-shot and not duplex, so
 * OkHttp does not transmit it a second time.
 */
package syrovan.reactnative.http

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class RequestBodyUtil {
    companion object {
        fun create(mediaType: MediaType?, body: ByteArray): RequestBody {
            return object : RequestBody() {
                override fun contentType(): MediaType? {
                    return mediaType
                }

                /**
                 * Returning the exact size, for example 128 for a 128-byte array, lets OkHttp send
                 * a fixed Content-Length instead of chunked encoding.
                 */
                override fun contentLength(): Long {
                    return body.size.toLong()
                }

                override fun writeTo(sink: BufferedSink) {
                    try {
                        sink.write(body)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun isDuplex(): Boolean {
                    return false
                }

                override fun isOneShot(): Boolean {
                    return true
                }
            }
        }
    }
}
