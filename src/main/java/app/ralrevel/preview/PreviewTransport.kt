/*
 * Sends authenticated HTTP requests to one base URL, taking a fresh bearer token and dispatch
 * ticket from the Authorizer for each attempt. Both entry paths, stream for bodies the caller
 * reads and requestBytes for JSON replies, retry a 401 once and hand the rejected token to the
 * next dispatch through the shared rejected field. A 403 carrying a device_revoked error envelope
 * is reported to Authorizer.revoked before the fault is thrown. requestBytes also caps sizes,
 * gunzips replies, records byte counts and page data across calls and closes its connection, while
 * stream leaves its connection open for the caller.
 */
package app.ralrevel.preview

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Only these reasons travel with a revocation; any other reason in a device_revoked envelope
 * becomes null.
 */
val REVOCATION_REASONS = setOf("account_returned", "account_deleted")

/**
 * False when the session is null, has no installation object, or either id differs.
 */
private fun sameIdentity(
    session: () -> JSONObject?,
    owner: String,
    installation: String,
) = session()
    ?.optJSONObject("installation")
    ?.let { it.optString("userId") == owner && it.optString("installationId") == installation } == true

/**
 * Reads the token between two identity checks; throws [DispatchContextChanged]
 * when the session's installation does not match [owner] and [installation]
 * before or after the read.
 */
internal fun identityToken(
    session: () -> JSONObject?,
    token: (String?) -> String,
    owner: String,
    installation: String,
    rejected: String?,
): String {
    if (!sameIdentity(session, owner, installation)) throw DispatchContextChanged("identity")
    return token(rejected).also {
        if (!sameIdentity(session, owner, installation)) throw DispatchContextChanged("identity")
    }
}
/** Java has only the setter; fixed-length streaming sends [length] bytes without chunking. */
var HttpURLConnection.fixedLengthStreamingMode: Int
    get() = throw UnsupportedOperationException("fixedLengthStreamingMode is write-only")
    set(length) = setFixedLengthStreamingMode(length)

/** Preview HTTP transport with one structural 401 re-dispatch and pull quotas. */
class PreviewTransport(
    private val auth: Authorizer,
    private val base: String = "https://api.service.example/",
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // These values persist across calls on one instance: maxPageBytes is the largest decoded pull
    // or snapshot page so far, lastPageSha the digest of the latest snapshot page, and both byte
    // totals grow with every requestBytes reply except a retried 401.
    val maxPageBytes get() = pageBytes
    val lastPageSha get() = pageSha
    val responseBytes get() = observedResponseBytes
    val decodedBytes get() = observedDecodedBytes
    // Holds the token that drew a 401 until the next dispatched call, which passes it to
    // dispatchTicket once and clears it.
    private var rejected: String? = null
    private var lastToken: String? = null
    private var pageBytes = 0
    private var pageSha: String? = null
    private var observedResponseBytes = 0L
    private var observedDecodedBytes = 0L

    companion object {
        const val ERROR_LIMIT = 65536
        private val ERROR_CODE = Regex("^[A-Za-z0-9_]{1,128}$")

        /** Headers that disable content coding and, for a positive offset, request the remaining range. */
        fun resumed(offset: Long): Map<String, String> =
            if (offset > 0) mapOf("Accept-Encoding" to "identity", "Range" to "bytes=$offset-")
            else mapOf("Accept-Encoding" to "identity")
    }

    /** Open a connection with shared safety defaults. */
    private fun prepared(path: String, token: String): HttpURLConnection = (open(URL(base.trimEnd('/') + path))).apply {
        connectTimeout = 15_000
        readTimeout = 120_000
        instanceFollowRedirects = false
        setRequestProperty("Authorization", "Bearer $token")
        // Headers supplied to stream are set afterwards and replace this one, which is how
        // resumed() switches a request to identity encoding.
        setRequestProperty("Accept-Encoding", "gzip")
    }

    /** Run one request attempt against a fresh per-attempt token. */
    private fun dispatched(path: String, start: (HttpURLConnection) -> Unit): Pair<HttpURLConnection, DispatchTicket?> = auth.dispatchTicket(rejected.also { rejected = null }) { token, ticket ->
        lastToken = token
        // A failure while starting the request disconnects before rethrowing, so callers only
        // receive connections whose request was started.
        val connection = prepared(path, token)
        try {
            start(connection)
            connection to ticket
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
    }

    /** Send one streamable body without the byte-array JSON limit. */
    fun stream(
        path: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        length: Int = body?.size ?: 0,
        retry: Boolean = true,
    ): HttpURLConnection {
        // A length shorter than the body sends only that prefix; with no body, the length is
        // ignored.
        require(body == null || length in 0..body.size.toLong()) { "stream_length" }
        val (connection, ticket) = dispatched(path) { http ->
            http.requestMethod = method
            headers.forEach { (key, value) -> http.setRequestProperty(key, value) }
            if (body != null) {
                http.doOutput = true
                http.fixedLengthStreamingMode = length
                http.outputStream.use { out -> out.write(body, 0, length) }
            } else {
                // Without a body, reading the status sends the request.
                http.responseCode
            }
        }
        // After a body write, this read is what brings the reply; a failure here still releases
        // the connection.
        val status = try {
            connection.responseCode
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
        // A 403 ends stream even on the second attempt, and its body is consumed before the fault
        // is thrown.
        if (status == 403) throw terminal403(connection, ticket)
        // Example: a first 401 records the token, drops the connection and re-sends with retry
        // false; a second 401 is returned like any other status.
        if (status == 401 && retry) {
            rejected = lastToken
            connection.disconnect()
            return stream(path, method, headers, body, length, retry = false)
        }
        // The caller owns this open connection and must read and disconnect it.
        return connection
    }

    // Reading, gunzipping, closing, the revocation callback and disconnecting each catch their own
    // failures and attach them as suppressed exceptions, so the fault is still returned. Its code
    // falls back to http_error when the body is missing, unreadable or not an envelope.
    private fun terminal403(c: HttpURLConnection, ticket: DispatchTicket?): HttpFault {
        val errored = ArrayList<Throwable>()
        var stream: InputStream? = null
        val body = try {
            stream = c.errorStream
            val raw = stream?.let { bounded(it) } ?: ByteArray(0)
            if (c.contentEncoding == "gzip") GZIPInputStream(ByteArrayInputStream(raw)).use { bounded(it) }
            else raw
        } catch (e: Exception) {
            errored += e
            null
        } finally {
            try {
                stream?.close()
            } catch (e: Exception) {
                errored += e
            }
        }
        val envelope1 = body?.let { errorEnvelope(it, errored) }
        val fault = HttpFault(403, envelope1?.code ?: "http_error", envelope1?.reason)
        val envelope = envelope1?.takeIf { it.revoked }
        if (envelope != null && ticket != null) try {
            auth.revoked(ticket, envelope.reason)
        } catch (e: Exception) {
            errored += e
        }
        try {
            c.disconnect()
        } catch (e: Exception) {
            errored += e
        }
        errored.forEach(fault::addSuppressed)
        return fault
    }

    private fun bounded(input: InputStream): ByteArray {
        // Error bodies larger than ERROR_LIMIT bytes are rejected.
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Reads never ask for more than one byte past ERROR_LIMIT in total, so an oversized
            // body is detected after 65537 bytes; gzip bodies are bounded before and after
            // decoding.
            val n = input.read(buffer, 0, minOf(buffer.size, ERROR_LIMIT + 1 - out.size()))
            if (n <= 0) return out.toByteArray()
            out.write(buffer, 0, n)
            if (out.size() > ERROR_LIMIT) throw IOException("error_body_limit")
        }
    }
    private data class ErrorEnvelope(val code: String, val revoked: Boolean, val reason: String?)

    // Example: {"kind":"error","code":"device_revoked","reason":"account_deleted"} yields revoked
    // with that reason. The same envelope with reason "other" stays revoked with no reason, and a
    // code containing a hyphen or longer than 128 characters yields null.
    private fun errorEnvelope(bytes: ByteArray, failures: MutableList<Throwable>?): ErrorEnvelope? {
        // Malformed bodies are recorded as failures instead of aborting the caller.
        val value = try {
            parseJson(bytes) as? Map<*, *>
        } catch (e: Exception) {
            failures?.add(e)
            null
        } ?: return null
        val code = value["code"] as? String
        if (value["kind"] != "error" || code == null || !ERROR_CODE.matches(code)) return null
        val revoked = code == "device_revoked"
        val reason = (value["reason"] as? String).takeIf { revoked && it in REVOCATION_REASONS }
        return ErrorEnvelope(code, revoked, reason)
    }
    // The JSON body is serialized with canonical and encoded as UTF-8 before the size check.
    fun request(path: String, body: JSONObject? = null, files: Boolean = false, headersAtSend: (() -> Map<String, String>)? = null, bodyDispatch: ((() -> Unit) -> Unit)? = null): JSONObject =
        requestBytes(path, body?.let { canonical(it).toByteArray(Charsets.UTF_8) }, files, headersAtSend = headersAtSend, bodyDispatch = bodyDispatch)
    /** Push one already-serialized operation without re-encoding it. */
    fun pushFrozen(writer: String, ack: Long, operation: ByteArray): JSONObject = requestBytes(
        "/diary/push",
        "{\"kind\":\"push\",\"writer\":${canonicalString(writer)},\"ackThrough\":${canonicalString(ack.toString())},\"operations\":[".toByteArray() +
            operation + "]}".toByteArray(),
    )
    // Without a body, reading the status sends the request, and the reply limits still apply.
    fun delete(path: String): JSONObject = requestBytes(path, null, method = "DELETE")
    private fun requestBytes(path: String, body: ByteArray?, files: Boolean = false, method: String? = null, retry: Boolean = true, headersAtSend: (() -> Map<String, String>)? = null, bodyDispatch: ((() -> Unit) -> Unit)? = null): JSONObject {
        // Request bodies above 2 MiB are refused before sending.
        if (body != null && body.size > 2 * 1024 * 1024) throw HttpFault(413, "local_request_limit")
        val (connection, ticket) = dispatched(path) { http ->
            method?.let { http.requestMethod = it }
            if (body != null) {
                // A body always forces POST over any given method. headersAtSend runs only as the
                // body is written, and bodyDispatch, when present, decides when that write
                // happens.
                http.requestMethod = "POST"; http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
                http.fixedLengthStreamingMode = body.size
                val send = { headersAtSend?.invoke()?.forEach { (k, v) -> http.setRequestProperty(k, v) }; http.outputStream.use { it.write(body) } }
                if (bodyDispatch == null) send() else bodyDispatch(send)
            } else http.responseCode
        }
        // The finally below disconnects on every exit, including the 401 re-dispatch and thrown
        // faults.
        try {
        val status = connection.responseCode
        // A second 401 is not retried; it falls through and is thrown as an HttpFault.
        if (status == 401 && retry) { // Rebuild; keys and digested body are unchanged.
            rejected = lastToken; connection.disconnect(); return requestBytes(path, body, files, method, retry = false, headersAtSend = headersAtSend, bodyDispatch = bodyDispatch)
        }
        fun readLimited(stream: java.io.InputStream): ByteArray {
            val output = java.io.ByteArrayOutputStream(); val buffer = ByteArray(32 * 1024)
            // The 2 MiB cap applies separately to wire bytes and to the gunzipped result, and
            // exceeding it throws IllegalStateException from check.
            while (true) { val read = stream.read(buffer); if (read < 0) break; check(output.size() + read <= 2 * 1024 * 1024); output.write(buffer, 0, read) }
            return output.toByteArray()
        }
        // A missing error stream counts as an empty body.
        var data = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { readLimited(it) } ?: ByteArray(0)
        // Count wire bytes and decoded bytes separately.
        observedResponseBytes += data.size.toLong()
        if (connection.contentEncoding == "gzip") data = GZIPInputStream(ByteArrayInputStream(data)).use { readLimited(it) }
        observedDecodedBytes += data.size.toLong()
        val json = String(data)
        // Only successful non-empty pull and snapshot-page replies have a field extracted from the
        // raw text by ReportJson before parsing; it is attached back after the status checks.
        val decodeField = when {
            status !in 200..299 || data.isEmpty() -> null
            path == "/diary/pull" -> "changes"
            path == "/diary/snapshot-page" -> "states"
            else -> null
        }
        val reports = decodeField?.let { ReportJson.documents(json, it) }
        // Empty bodies become an empty object, and an error body that is not JSON is tolerated,
        // while a non-JSON success body throws.
        val object1 = if (data.isEmpty()) JSONObject() else if (status !in 200..299) runCatching { JSONObject(json) }.getOrDefault(JSONObject()) else JSONObject(json)
        if (status !in 200..299) {
            // Only a 403 carrying a device_revoked envelope reports revocation.
            val envelope = if (status == 403) errorEnvelope(data, null)?.takeIf { it.revoked } else null
            // The code falls back to http_error when the error body has none.
            val fault = HttpFault(status, object1.optString("code", "http_error"), envelope?.reason)
            if (envelope != null && ticket != null) try {
                auth.revoked(ticket, envelope.reason)
            } catch (e: Exception) {
                fault.addSuppressed(e)
            }
            throw fault
        }
        // These limits apply only to successful pull and snapshot-page replies, after pageBytes
        // and pageSha are already updated. Example: records with point arrays of 1000 and 1000
        // plus one record without points count 2001, under the 2048 limit. A reply lacking
        // metrics, meta or records throws JSONException.
        if (path == "/diary/pull" || path == "/diary/snapshot-page") { pageBytes = maxOf(pageBytes, data.size); if (path == "/diary/snapshot-page") pageSha = sha(data); decodeField?.let { ReportJson.attach(object1, it, reports!!) }; run { // Bound the metrics carried by an accepted page.
            val snapshot = object1.getJSONObject("metrics")
            check(snapshot.getJSONArray("meta").length() <= 32)
            val scalars = snapshot.getJSONArray("records"); check(scalars.objects().sumOf { it.optJSONArray("points")?.length() ?: 1 } <= 2048)
        } }
        return object1
        } finally { connection.disconnect() }
    }
}
