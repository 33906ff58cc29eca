/*
 * Moves record bodies between inline JSON and file-based transfer. prepare keeps small bodies
 * inline and hands the rest to MetricTransport. upload and release then send or delete the local
 * copy named after each file body's sha. resolve walks a fetched page's states and downloads each
 * file-backed body, resuming partial files. It checks the size and SHA-256, then replaces the body
 * in place with the parsed inline record.
 */
package app.ralrevel.preview

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

import org.json.JSONObject

internal class WholeRecordTransport(
    private val s: NativeStore,
    private val http: PreviewTransport? = null,
) {
    private val dir get() = transportDirectory(s)

    // Small bodies travel inline; larger ones go through the metric file transport.
    fun prepare(body: JSONObject): JSONObject {
        // Six times the canonical length must stay within 60000, so a 10,000-character body stays
        // inline and a 10,001-character one does not.
        if (canonical(body).length * 6 <= 60000) return json("inline" to body)
        return MetricTransport(s).prepare(body)
    }

    fun upload(op: JSONObject) {
        // A memory operation carries two bodies, and each is handled as if it were its own
        // operation.
        op.optJSONObject("memory")?.let {
            upload(json("body" to it.getJSONObject("body")))
            upload(json("body" to it.getJSONObject("links")))
            return
        }
        op.optJSONObject("body")?.takeIf { it.has("file") }?.let {
            val local = local(it.getString("sha"), "upload")
            // The local copy must still hold exactly the byte count recorded in the body.
            check(local.length() == it.getString("bytes").toLong())
            // A file body with no http transport fails here.
            MetricTransport(s, checkNotNull(http)).uploadFile(
                it.getString("file"),
                local,
                it.getString("sha"),
                "application/vnd.ralrevel.core-event+json",
            )
        }
    }

    fun release(op: JSONObject) {
        op.optJSONObject("memory")?.let {
            release(json("body" to it.getJSONObject("body")))
            release(json("body" to it.getJSONObject("links")))
            return
        }
        op.optJSONObject("body")?.takeIf { it.has("file") }?.let {
            local(it.getString("sha"), "upload").delete()
        }
    }

    fun resolve(page: JSONObject) {
        // A page lists either states directly or changes that each wrap a state, and a page with
        // neither resolves nothing.
        val states = if (page.has("states")) {
            page.getJSONArray("states").objects()
        } else {
            page.optJSONArray("changes")?.objects()?.map { it.getJSONObject("state") } ?: emptyList()
        }
        states.forEach { materialize(it) }
    }

    private fun local(sha: String, suffix: String): File {
        // Rejecting empty names and path separators keeps the file inside the transport directory.
        check(sha.isNotEmpty() && '/' !in sha && '\\' !in sha)
        return File(dir, "$sha.$suffix")
    }

    private fun materialize(state: JSONObject) {
        val body = state.getJSONObject("body")
        if (!body.has("file")) return
        val total = body.getString("bytes").toLong()
        // Declared sizes must lie between 1 byte and 256 MiB.
        check(total in 1L..268_435_456L)
        val local = local(body.getString("sha"), "body-download")
        // A leftover partial download is resumed from its current length.
        var bytes = if (local.exists()) local.length() else 0L
        check(bytes <= total)
        if (bytes < total) {
            val connection = checkNotNull(http).stream(
                "/diary/state-files/${body.getString("file")}",
                headers = PreviewTransport.resumed(bytes),
            )
            try {
                // A resumed request must answer 206 and a fresh one 200.
                check(connection.responseCode == if (bytes > 0) 206 else 200)
                if (bytes > 0) {
                    // The server must resume at exactly this offset: with 100 of 500 bytes held,
                    // the header must read bytes 100-499/500.
                    check(
                        connection.getHeaderField("Content-Range") ==
                            "bytes $bytes-${total - 1}/$total",
                    )
                }
                FileOutputStream(local, true).use { output ->
                    connection.inputStream.use {
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = it.read(buffer)
                            if (count < 0) break
                            bytes += count
                            // Stops as soon as the server sends more than the declared size.
                            check(bytes <= total)
                            output.write(buffer, 0, count)
                        }
                    }
                    // Syncs to disk so that a later resume sees the bytes written.
                    output.fd.sync()
                }
            } finally {
                connection.disconnect()
            }
        }
        // The hash covers the whole file, including bytes kept from earlier attempts.
        val hash = MessageDigest.getInstance("SHA-256")
        FileInputStream(local).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                hash.update(buffer, 0, count)
            }
        }
        val complete = local.length() == total
        val matches = complete &&
            hash.digest().joinToString("") { "%02x".format(it.toInt() and 255) } ==
            body.getString("sha")
        // A complete file with the wrong hash is removed so the next attempt downloads it afresh.
        if (complete && !matches) local.delete()
        // A short file fails here but is kept, so the next call resumes it.
        check(matches)
        val text = local.readText()
        val documents = ReportJson.documents(text, null)
        val record = JSONObject(text).apply { ReportJson.attach(this, null, documents) }
        // Only these record types are accepted from a downloaded body.
        check(record.getString("type") in setOf(
            "sleep", "exercise", "meal", "calendar", "mindfulness",
            "plannedExercise", "profile", "goal", "settings", "dayReview",
            "message", "memoryNote", "memoryLinks", "memoryRevision",
            "memoryReceipt", "savedReport", "medicalDocument",
        ))
        // The page's state object is changed in place, so the caller sees inline bodies
        // afterwards.
        state.put("body", json("inline" to record))
        local.delete()
    }
}
