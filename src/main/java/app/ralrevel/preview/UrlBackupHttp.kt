package app.ralrevel.preview

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * The backup client's [BackupHttp] seam over [HttpURLConnection]. Every call is authorized
 * with a bearer token through [Authorizer.dispatch]; a 401 is retried exactly once, handing
 * the rejected token back to the authorizer. Redirects are not followed, gzip answers are
 * decoded before the read, transport failures fault as a [BackupFault] (`network_error`) and
 * a non-2xx answer faults as an [HttpFault] carrying the server's own error code.
 */
class UrlBackupHttp(
    private val auth: Authorizer,
    private val base: String,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) : BackupHttp {

    /** The token answered with a 401, handed to the next dispatch. */
    @Volatile private var rejected: String? = null

    /**
     * Open, authorize and send one request and hand the connection and its answer stream to
     * [handle], with the single re-challenge on a 401: the first connection is released and
     * the same bytes are sent again on a fresh connection. Transport failures fault as a
     * [BackupFault] (`network_error`); a non-2xx answer faults as an [HttpFault] carrying the
     * server's error code when one is readable in a bounded window.
     */
    private fun <T> call(
        method: String, path: String, body: ByteArray?,
        retry: Boolean = true, handle: (HttpURLConnection, InputStream) -> T,
    ): T {
        val carried = rejected
        rejected = null
        var carriedForRetry = ""
        val connection = auth.dispatch(carried) { t ->
            carriedForRetry = t
            val c = try { open(URL(base.trimEnd(*charArrayOf()) + path)) }
            catch (_: java.io.IOException) { throw BackupFault("network_error", true) }
            try {
                c.connectTimeout = 15_000; c.readTimeout = 120_000
                c.instanceFollowRedirects = false
                c.requestMethod = method
                c.setRequestProperty("Authorization", "Bearer $t")
                c.setRequestProperty("Accept-Encoding", "gzip")
                if (body == null) c.responseCode
                else {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.setFixedLengthStreamingMode(body.size)
                    c.outputStream.use { it.write(body) }
                }
                c
            } catch (_: java.io.IOException) {
                c.disconnect()
                throw BackupFault("network_error", true)
            } catch (t: Throwable) {
                c.disconnect()
                throw t
            }
        }
        return try {
            val status = connection.responseCode
            if (status == 401 && retry) {
                rejected = carriedForRetry
                connection.disconnect()
                call(method, path, body, retry = false, handle = handle)
            } else if (status !in 200..299) throw HttpFault(status, errorCode(connection))
            else {
                val raw = connection.inputStream
                val wire =
                    if (connection.contentEncoding == "gzip") GZIPInputStream(raw) else raw
                wire.use { handle(connection, it) }
            }
        } catch (_: java.io.IOException) {
            throw BackupFault("network_error", true)
        } finally {
            connection.disconnect()
        }
    }

    /** The server's own `code` string from a bounded error body, or the generic `http_error`. */
    private fun errorCode(c: HttpURLConnection): String = try {
        val raw = c.errorStream ?: return "http_error"
        val wire =
            if (c.contentEncoding == "gzip") GZIPInputStream(raw) else raw
        val data = wire.use { limited(it, 65_536) }
        (jObj(parseJson(data))?.get("code") as? String) ?: "http_error"
    } catch (_: Exception) { "http_error" }

    override fun post(path: String, body: ByteArray, max: Long): ByteArray =
        call("POST", path, body) { _, src -> limited(src, max) }

    override fun get(path: String, max: Long): ByteArray =
        call("GET", path, null) { _, src -> limited(src, max) }

    override fun <T> stream(path: String, max: Long, sink: (InputStream) -> T): T =
        // The sink drains the call's own answer stream through a window bounded to [max].
        call("GET", path, null) { _, src -> sink(BoundedRead(src, max)) }

    override fun delete(path: String): ByteArray =
        call("DELETE", path, null) { _, src -> limited(src, 65_536) }
}
