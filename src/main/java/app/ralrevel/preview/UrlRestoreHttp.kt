/*
 * Sends bearer-authenticated HTTP requests to a base URL and returns each response body as bytes.
 * POST and PUT take their token from the advancing authorizer, GET and DELETE from the observing
 * one. Each call passes the authorizer's dispatch the token last rejected, if any, and a block
 * that opens and configures the connection. A 401 stores the token that was used and replays the
 * call once, with retry off. Transport failures become `BackupFault("network_error")`, and other
 * non-2xx statuses become `HttpFault`.
 */
package app.ralrevel.preview

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Restore requests over [HttpURLConnection]. Transport failures surface as `network_error`.
 * A 401 hands the rejected token back to the authorizer and replays once; any other non-2xx
 * status carries the server's `code`, or `http_error`.
 */
class UrlRestoreHttp(
    private val advancing: Authorizer,
    private val observing: Authorizer,
    private val base: String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) : RestoreHttp {
    // Read and cleared at the start of every call, so a stored token reaches only the next
    // dispatch, whichever authorizer that call uses.
    @Volatile private var rejected: String? = null

    private fun call(method: String, path: String, body: ByteArray?, count: Int, sha: String?, timeout: Int,
    retry: Boolean = true): ByteArray {
        val auth = if (method == "POST" || method == "PUT") advancing else observing
        val cached = rejected
        rejected = null
        // Records the token the block actually received, so that a 401 hands back exactly that
        // token.
        var used = ""
        val connection = auth.dispatch(cached) { token ->
            used = token
            try {
                val opened = open(URL(base.trimEnd('/') + path))
                try {
                    opened.connectTimeout = 15_000
                    opened.readTimeout = timeout
                    // Redirects are not followed, so a 3xx response falls into the non-2xx branch
                    // as an HttpFault.
                    opened.instanceFollowRedirects = false
                    opened.requestMethod = method
                    opened.setRequestProperty("Authorization", "Bearer " + token)
                    opened.setRequestProperty("Accept-Encoding", "gzip")
                    // A request without a body reads responseCode here instead, so connect
                    // failures happen inside this try and are disconnected and mapped to
                    // network_error.
                    if (body != null) {
                        opened.doOutput = true
                        opened.setRequestProperty("Content-Type",
                            if (sha != null) "application/octet-stream" else "application/json")
                        if (sha != null) opened.setRequestProperty("X-Chunk-Sha256", sha)
                        // Only the first count bytes are sent, which for PUT may be fewer than
                        // body.size, and the declared length matches them.
                        opened.setFixedLengthStreamingMode(count)
                        opened.outputStream.use { it.write(body, 0, count) }
                    } else opened.responseCode
                    opened
                } catch (e: IOException) {
                    opened.disconnect(); throw BackupFault("network_error", true)
                } catch (e: Throwable) {
                    opened.disconnect(); throw e
                }
            } catch (e: IOException) { throw BackupFault("network_error", true) }
        }
        try {
            val code = connection.responseCode
            // For example, if token T gets a 401, rejected becomes T and the call repeats with
            // retry false; a second 401 then ends as HttpFault(401, ...).
            if (code == 401 && retry) { rejected = used; connection.disconnect(); return call(method, path, body, count, sha, timeout, false) }
            if (code !in 200..299) throw HttpFault(code, errorCode(connection))
            // A gzip body is decompressed before RESPONSE_BYTES is applied, so the cap counts
            // decoded bytes.
            return decoded(connection, connection.inputStream).use { it.limited(RESPONSE_BYTES) }
        } catch (e: IOException) { throw BackupFault("network_error", true) }
        finally { connection.disconnect() }
    }

    private fun decoded(connection: HttpURLConnection, stream: InputStream): InputStream =
        if (connection.contentEncoding == "gzip") GZIPInputStream(stream) else stream

    /** The server's `code` from an error body of at most 64 KiB, or `http_error`. */
    private fun errorCode(c: HttpURLConnection): String = try {
        // errorStream can be null when the error response has no body.
        val stream = c.errorStream ?: return "http_error"
        decoded(c, stream).use { it.limited(64 * 1024L) }
            .let { (parseJson(it).jObj()?.get("code") as? String) ?: "http_error" }
    } catch (e: Exception) { "http_error" }

    // The connect timeout is always 15 s, while the read timeout is 120 s for GET and PUT, 60 s
    // for DELETE, and the caller's value for POST.
    override fun get(path: String): ByteArray = call("GET", path, null, 0, null, 120_000)
    override fun post(path: String, body: ByteArray, timeoutMs: Int): ByteArray = call("POST", path, body, body.size, null, timeoutMs)
    override fun put(path: String, body: ByteArray, count: Int, sha: String): ByteArray = call("PUT", path, body, count, sha, 120_000)
    override fun delete(path: String): ByteArray = call("DELETE", path, null, 0, null, 60_000)

    companion object {
        // 1 shl 20 is 1,048,576 bytes, or 1 MiB.
        const val RESPONSE_BYTES: Long = 1L shl 20
    }
}
