/*
 * Stages metric packets as hash-named files for resumable chunked upload, and downloads, verifies
 * and inlines externally stored metric records into a page. prepare writes a packet at most once
 * per hash, upload streams it when an operation refers to it, and release deletes it afterwards.
 * resolve resumes partial downloads, checks length and SHA-256, then swaps the fetched record and
 * its meta into the page. All files live in one directory beside the database, and entry keeps
 * every derived name inside it.
 */
package app.ralrevel.preview

import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * Goes two levels above the database file, then into files; for example "notes.db" gives
 * "files/collector-transport-notes", while the one fixed name maps to the unsuffixed folder.
 * mkdirs runs on every call, so callers never create it.
 */
fun transportDirectory(s: NativeStore) = s.db.path.let(::File).let { database ->
    val parent = database.parentFile!!.parentFile
    val suffix = database.name.removeSuffix(".db")
    val name = if (database.name == "diary-preview-v1.db") "files/collector-transport" else "files/collector-transport-$suffix"
    File(parent, name).apply { mkdirs() }
}

class MetricTransport(private val s: NativeStore, private val http: PreviewTransport? = null) {
    private fun directory() = transportDirectory(s)

    /**
     * Canonicalising both paths makes a name holding "../" or a slash land outside the base, so
     * check throws instead of touching that file.
     */
    private fun entry(name: String): File {
        val base = directory().canonicalFile
        val file = File(base, name).canonicalFile
        check(file.parentFile == base)
        return file
    }

    /**
     * A packet over 256 MiB is rejected. The bytes go to a temporary file, are synced, then
     * renamed, so a ".upload" file is either absent or complete. An existing target is reused, so
     * identical packets share one file. The returned id is a name-based UUID of the hash, so equal
     * content always gets the same id.
     */
    fun prepare(packet: JSONObject): JSONObject {
        val bytes = canonical(packet).toByteArray()
        check(bytes.size <= 256 * 1024 * 1024)
        val sha = sha(bytes)
        val target = File(directory(), "$sha.upload")
        if (!target.exists()) {
            val temporary = File(directory(), "$sha.tmp")
            FileOutputStream(temporary).use {
                it.write(bytes)
                it.fd.sync()
            }
            check(temporary.renameTo(target))
            // Syncing the directory makes the rename itself durable, not just the file contents.
            Os.open(directory().path, OsConstants.O_RDONLY, 0).also { descriptor ->
                try {
                    Os.fsync(descriptor)
                } finally {
                    Os.close(descriptor)
                }
            }
        }
        return json("file" to UUID.nameUUIDFromBytes(sha.toByteArray()).toString(), "sha" to sha, "bytes" to bytes.size.toString())
    }

    /**
     * Operations without a metricBatch or its file field are ignored; otherwise the staged file
     * must exist with exactly the recorded byte count before sending.
     */
    fun upload(operation: JSONObject) {
        val metric = operation.optJSONObject("metricBatch") ?: return
        if (!metric.has("file")) return
        checkNotNull(http)
        val file = entry(metric.getString("sha") + ".upload")
        check(file.exists() && file.length() == metric.getString("bytes").toLong())
        uploadFile(metric.getString("file"), file, metric.getString("sha"), "application/vnd.ralrevel.metric-packet+json")
    }

    /**
     * The start request either reports the file already verified, or the byte count the server
     * holds, which becomes the resume offset.
     */
    fun uploadFile(id: String, path: File, hash: String, mime: String) {
        val transport = checkNotNull(http)
        val start = transport.request("/files", json("kind" to "fileStart", "id" to id, "sha" to hash, "bytes" to path.length().toString(), "mediaType" to mime), true)
        if (start.getBoolean("verified")) return
        var offset = start.getString("received").toLong()
        FileInputStream(path).use { input ->
            var skipped = 0L
            while (skipped < offset) {
                val value = input.skip(offset - skipped)
                // A skip that makes no progress, such as an offset past the end of the file,
                // aborts rather than looping forever.
                check(value > 0)
                skipped += value
            }
            val buffer = ByteArray(1024 * 1024)
            while (offset < path.length()) {
                val read = input.read(buffer)
                check(read > 0)
                // Each chunk of up to 1 MiB is sent at its offset, and the server's reply must
                // echo the new total, e.g. 0 then 1048576.
                val connection = transport.stream("/files/$id?offset=$offset", "PUT", body = buffer, length = read)
                val response = try {
                    check(connection.responseCode == 200)
                    JSONObject((if (connection.contentEncoding == "gzip") GZIPInputStream(connection.inputStream) else connection.inputStream).use {
                        val output = ByteArrayOutputStream()
                        val chunk = ByteArray(8 * 1024)
                        while (true) {
                            val value = it.read(chunk)
                            if (value < 0) break
                            // Reply bodies, after gzip decoding, are capped at 64 KiB.
                            check(output.size() + value <= 64 * 1024)
                            output.write(chunk, 0, value)
                        }
                        String(output.toByteArray())
                    })
                } finally {
                    connection.disconnect()
                }
                offset += read
                check(response.getString("received").toLong() == offset)
            }
        }
        // After the last chunk the server must confirm the sealed file verified.
        check(transport.request("/files/$id/seal", JSONObject(), true).getBoolean("verified"))
    }

    /**
     * The result of delete is not checked.
     */
    fun release(operation: JSONObject) {
        operation.optJSONObject("metricBatch")?.takeIf { it.has("file") }?.also {
            entry(it.getString("sha") + ".upload").delete()
        }
    }

    /**
     * Records carrying a file are fetched into a ".download" file named by their hash and limited
     * to 1 byte through 256 MiB.
     */
    fun resolve(page: JSONObject) {
        val metrics = page.getJSONObject("metrics")
        val meta = metrics.getJSONArray("meta")
        val records = metrics.getJSONArray("records")
        for (recordIndex in 0 until records.length()) {
            val record = records.getJSONObject(recordIndex)
            if (!record.has("file")) continue
            val length = record.getString("bytes").toLong()
            check(length in 1..256 * 1024 * 1024)
            val file = entry(record.getString("sha") + ".download")
            val transport = checkNotNull(http)
            val current = if (file.exists()) file.length() else 0L
            check(current <= length)
            if (current < length) {
                // A partial file resumes by range. With 100 of 500 bytes held, the reply must be
                // 206 with "bytes 100-499/500"; a fresh download expects 200.
                val connection = transport.stream("/diary/metric-state-files/${record.getString("file")}", headers = PreviewTransport.resumed(current))
                try {
                    check(connection.responseCode == if (current > 0) 206 else 200)
                    if (current > 0) check(connection.getHeaderField("Content-Range") == "bytes $current-${length - 1}/$length")
                    FileOutputStream(file, true).use { output ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(64 * 1024)
                            var total = current
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                check(total <= length)
                                output.write(buffer, 0, read)
                            }
                        }
                        output.fd.sync()
                    }
                } finally {
                    connection.disconnect()
                }
            }
            // The whole file is hashed, so bytes kept from an earlier attempt are verified too.
            val hash = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val value = input.read(buffer)
                    if (value < 0) break
                    hash.update(buffer, 0, value)
                }
            }
            val complete = file.length() == length
            val matches = complete && hash.digest().joinToString("") { "%02x".format(it) } == record.getString("sha")
            // A complete file with the wrong hash is removed so the next attempt fetches it again;
            // a partial one is kept.
            if (complete && !matches) file.delete()
            check(matches)
            val detail = JSONObject(file.readText())
            check(detail.getJSONArray("records").length() == 1)
            val item = detail.getJSONArray("records").getJSONObject(0)
            // The fetched record must match the page record on these fields, compared in canonical
            // form.
            for (name in listOf("id", "rev", "deleted", "hidden", "at")) check(canonical(item.opt(name)) == canonical(record.opt(name)))
            // The record's meta entry is appended to the page's meta list and its index remapped;
            // the list may hold at most 32 entries.
            val source = detail.getJSONArray("meta").getJSONObject(item.getInt("meta"))
            val target = meta.length()
            check(target < 32)
            meta.put(source)
            item.put("meta", target)
            records.put(recordIndex, item)
            // Removed once the record has been swapped in; a failed check after the hash leaves it
            // for the next attempt.
            file.delete()
        }
    }
}
