/*
 * Sends a request as soon as send or sendRaw is called, either by writing the body or by asking
 * for the status, and returns a deferred call that reads the answer later. Each connection lives
 * until that call runs and disconnects it, or until the send fails. send parses a JSON answer and
 * turns a non-2xx status into an HttpFault. sendRaw reads the answer bytes under a running 1 MiB
 * cap and returns the status with them, whatever the status is.
 */
package app.ralrevel.preview

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The pairing client's [LinkHttp] seam over [HttpURLConnection]: one request with an
 * optional bearer token, no redirect following, fixed connect/read timeouts and a 1 MiB
 * read cap over the answer.
 */
class UrlLinkHttp(private val base: String) : LinkHttp {

    override fun send(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): LinkCall {
        val url = URL(base.trimEnd(*charArrayOf()) + path)
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.instanceFollowRedirects = false
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        try {
            if (body == null) {
                c.responseCode // force the request out
            } else {
                val data = body.toString().toByteArray(Charsets.UTF_8)
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setFixedLengthStreamingMode(data.size)
                c.outputStream.use { it.write(data) }
            }
        } catch (e: Throwable) {
            // The returned call is what normally disconnects, and it is never built here, so the
            // connection is released before rethrowing.
            c.disconnect()
            throw e
        }
        // The answer is read inside the returned call, which releases the connection.
        return LinkCall {
            try {
                val status = c.responseCode
                val stream = if (status in 200..299) c.inputStream else c.errorStream
                val text = stream?.use {
                    val bytes = it.readBytes()
                    // readBytes loads the whole body into memory first, and only then does check
                    // throw IllegalStateException for anything over 1,048,576 bytes.
                    check(bytes.size <= 1_048_576)
                    String(bytes, Charsets.UTF_8)
                } ?: ""
                // A non-2xx body that isn't JSON falls back to an empty object, so a 404 with body
                // "nope" faults as HttpFault(404, "http_error", null). A 2xx body that isn't JSON
                // throws JSONException.
                val answer = if (text.isEmpty()) JSONObject() else if (status !in 200..299) runCatching { JSONObject(text) }.getOrDefault(JSONObject()) else JSONObject(text)
                if (status !in 200..299) {
                    throw HttpFault(
                        status,
                        answer.optString("code", "http_error"),
                        answer.optString("reason").ifEmpty { null },
                    )
                }
                answer
            } finally {
                c.disconnect()
            }
        }
    }

    override fun sendRaw(method: String, path: String, body: ByteArray?,
                         token: String?): RawCall {
        val url = URL(base.trimEnd(*charArrayOf()) + path)
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        c.instanceFollowRedirects = false
        c.useCaches = false
        c.requestMethod = method
        // One request per connection, so no socket is pooled after its answer.
        c.setRequestProperty("Connection", "close")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        try {
            if (body == null) c.responseCode else {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
        } catch (e: Throwable) {
            c.disconnect()
            throw e
        }
        return RawCall {
            try {
                val status = c.responseCode
                val bytes = ByteArrayOutputStream()
                val source = if (status in 200..299) c.inputStream else c.errorStream
                source?.use { s ->
                    val buf = ByteArray(16_384)
                    while (true) {
                        val n = s.read(buf)
                        if (n < 0) break
                        // The cap is checked before each chunk is written, so with 1,040,000 bytes
                        // held, a further full 16,384-byte read fails with "answer_limit".
                        check(bytes.size() + n <= 1_048_576) { "answer_limit" }
                        bytes.write(buf, 0, n)
                    }
                }
                // A non-2xx status is returned rather than thrown, and a null errorStream yields
                // an empty byte array.
                RawAnswer(status, bytes.toByteArray())
            } finally {
                c.disconnect()
            }
        }
    }
}
