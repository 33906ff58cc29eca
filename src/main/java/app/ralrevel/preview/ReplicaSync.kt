/*
 * Mirrors a remote diary into a local database and a directory of downloaded files, in stages that
 * each persist their own cursor in the single sync row. snapshot pages through a server snapshot
 * until it is marked complete; pull, which returns at once until then, follows the change feed up
 * to a pinned upper bound; noteEnds backfills note end times; files downloads and checks the file
 * objects not yet verified. Each network page has its referenced records resolved before a local
 * transaction applies it and advances the cursor, so a failure leaves the cursor at the last
 * committed page. The optional plan callback receives a disk-space estimate before each unit of
 * work.
 */
package app.ralrevel.preview

import android.database.sqlite.SQLiteFullException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class ReplicaSync(
    private val s: NativeStore,
    private val apply: PageApply,
    private val http: PreviewTransport,
    private val directory: File,
) {
    /**
     * Running totals across calls: pages committed, file bytes written, and milliseconds spent in
     * snapshot and files.
     */
    var pageCount = 0; private set
    var photoBytes = 0L; private set
    var snapshotMs = 0L; private set
    var filesMs = 0L; private set
    /**
     * When set, each of these fails the next page or file once after its work is done but before
     * its progress is recorded, then clears itself.
     */
    var failBeforePageCommit = false
    var failBeforeFileProgress = false
    /**
     * Once a download reaches this offset, the file is synced and an IOException is thrown; the
     * limit is cleared so it fires only once.
     */
    var stopAfterFileBytes: Long? = null
    var stoppedUntilRestart = false
    var plan: ((ReplicaWork) -> Unit)? = null

    /**
     * Sums the declared sizes of file-backed bodies and metric records within 1 byte to 256 MiB.
     * The estimate is twice that plus 4 MiB, plus the largest remainder still to fetch. For
     * example, records of 10 MiB with one 4 MiB file already 1 MiB on disk give 2*(10+2)+3 = 27
     * MiB.
     */
    private fun work(key: String, r: JSONObject): ReplicaWork {
        val transfer = transportDirectory(s)
        val states = if (r.has("states")) objects(r.getJSONArray("states")) else r.optJSONArray("changes")?.let { objects(it) }?.map { it.getJSONObject("state") } ?: emptyList()
        val bodies = states.mapNotNull { it.optJSONObject("body")?.takeIf { body -> body.has("file") }?.let { body -> body to ".body-download" } }
        val metrics = (r.optJSONObject("metrics")?.optJSONArray("records")?.let { objects(it) } ?: emptyList()).filter { it.has("file") }.map { it to ".download" }
        var total = 0L
        var resume = 0L
        for ((record, suffix) in bodies + metrics) {
            val bytes = record.optString("bytes").toLongOrNull() ?: continue
            if (bytes !in 1..(256L * 1048576L)) continue
            val part = File(transfer, record.optString("sha") + suffix)
            total += bytes
            resume = maxOf(resume, bytes - if (part.isFile) minOf(part.length(), bytes) else 0L)
        }
        // Twice the payload plus headroom, plus the largest download still outstanding.
        return ReplicaWork(key, 2 * (total + 2L * (1024L * 1024)) + resume)
    }

    /**
     * Runs at most maxPages iterations and returns early once the sync row says the snapshot is
     * complete.
     */
    suspend fun snapshot(maxPages: Int = Int.MAX_VALUE, progress: (Int) -> Unit = {}, pageHook: ((Int, JSONObject, String) -> Unit)? = null) {
        // Exactly one sync row must exist before paging starts.
        check(s.scalar("SELECT count(*) FROM sync") == 1L) { "replica_not_started" }
        val start = System.nanoTime()
        repeat(maxPages) {
            currentCoroutineContext().ensureActive()
            val (position, pages) = s.query("SELECT snapshot,h,next_page,complete,pages FROM sync WHERE singleton=1").use {
                check(it.moveToFirst())
                if (it.getInt(3) != 0) return
                Triple(uuid(it.getBlob(0)), it.getLong(1), it.getInt(2)) to it.getInt(4)
            }
            val (id, hash, next) = position
            val page = http.request("/diary/snapshot-page", json("kind" to "snapshotRead", "id" to id, "page" to next))
            val responseSha = http.lastPageSha!!
            // The response must echo the requested id, h and page, so a reply for a different
            // snapshot or page is rejected.
            check(page.getString("id") == id && page.getString("h").toLong() == hash && page.getInt("page") == next)
            val last = page.isNull("nextPage")
            // The last page must be index pages-1; any other page must point to the very next
            // index.
            check(if (last) next == pages - 1 else page.getInt("nextPage") == next + 1)
            plan?.invoke(work("page:$id:$next", page))
            // Referenced records are fetched before the transaction opens, so no network call runs
            // while it is held.
            MetricTransport(s, http).resolve(page)
            WholeRecordTransport(s, http).resolve(page)
            s.transaction {
                // Re-reads the cursor inside the transaction, so a page whose cursor has moved
                // since it was read is not applied twice.
                check(s.scalar("SELECT next_page FROM sync") == next.toLong())
                apply.snapshot(page)
                pageHook?.invoke(next, page, responseSha)
                if (failBeforePageCommit) { failBeforePageCommit = false; error("intentional_page_rollback") }
                s.exec("UPDATE sync SET next_page=?,complete=? WHERE singleton=1", next + 1, if (last) 1 else 0)
            }
            pageCount += 1
            progress(next + 1)
            if (last) { snapshotMs += (System.nanoTime() - start) / 1_000_000; return }
        }
        snapshotMs += (System.nanoTime() - start) / 1_000_000
    }

    suspend fun pull() {
        // The feed is only read after the snapshot has been completed.
        if (s.scalar("SELECT complete FROM sync") == 0L) return
        while (true) {
            currentCoroutineContext().ensureActive()
            val (feedC, feedI, throughC) = s.query("SELECT feed_c,feed_i,through_c FROM sync").use {
                check(it.moveToFirst())
                Triple(it.getLong(0), it.getInt(1), if (it.isNull(2)) null else it.getLong(2))
            }
            // through_c is null on the first request, which lets the server choose the upper
            // bound; the stored value then pins later requests to it.
            val page = http.request("/diary/pull", json("kind" to "pull", "after" to json("c" to feedC.toString(), "i" to feedI), "through" to throughC?.toString(), "limit" to 256))
            val through = page.getString("through").toLong()
            check(throughC == null || throughC == through)
            val next = page.getJSONObject("next")
            val nc = next.getString("c").toLong()
            val ni = next.getInt("i")
            val done = page.getBoolean("done")
            // The new cursor must not pass through and must not move backwards. From (10, 3), both
            // (10, 3) and (11, 0) pass, but (10, 2) fails.
            check(nc <= through && (nc > feedC || nc == feedC && ni >= feedI))
            // A finished feed must end exactly at (through, 255).
            check(!done || nc == through && ni == 255)
            plan?.invoke(work("feed:$feedC:$feedI:$through", page))
            MetricTransport(s, http).resolve(page)
            WholeRecordTransport(s, http).resolve(page)
            // Cursor and feed data commit together. Clearing through_c when done lets the next
            // pull pick a fresh bound.
            s.transaction { apply.feed(page); s.exec("UPDATE sync SET feed_c=?,feed_i=?,through_c=?", nc, ni, if (done) null else through) }
            if (done) return
        }
    }

    suspend fun noteEnds() {
        // A non-zero note_ends means the backfill already finished.
        if (s.scalar("SELECT note_ends FROM sync") != 0L) return
        while (true) {
            currentCoroutineContext().ensureActive()
            val after = s.query("SELECT note_ends_after FROM sync").use {
                check(it.moveToFirst())
                if (it.isNull(0)) null else it.getString(0)
            }
            val page = try {
                http.request("/diary/note-ends${if (after == null) "" else "?after=$after"}")
            } catch (failure: HttpFault) {
                // A 404 is taken as nothing to backfill and marks the stage finished; any other
                // failure propagates.
                if (failure.status != 404) throw failure
                s.transaction { s.exec("UPDATE sync SET note_ends=1,note_ends_after=NULL") }
                return
            }
            check(page.getString("kind") == "noteEnds")
            val rows = page.getJSONArray("items")
            check(rows.length() <= 512)
            // A next token equal to the current one is rejected, so the loop cannot repeat a page
            // forever.
            val next = if (page.isNull("next")) null else page.getString("next").also { check(it != after && uuid(it).size == 16) }
            s.transaction {
                for (row in objects(rows)) {
                    val end = row.getJSONObject("end")
                    val second = end.getString("s").toLong()
                    val nano = end.getInt("n")
                    check(nano in 0..999_999_999)
                    // Only sets an end on the matching revision that has no end yet and whose
                    // start is strictly earlier. A note at 5 s 200 ns with end 5 s 100 ns is left
                    // unchanged.
                    s.exec(
                        "UPDATE note SET end_s=?,end_n=? WHERE id=? AND rev=? AND end_s IS NULL AND (at_s<? OR at_s=? AND at_n<?)",
                        second, nano, uuid(row.getString("id")), row.getString("rev").toLong(), second, second, nano,
                    )
                }
                if (next == null) s.exec("UPDATE sync SET note_ends=1,note_ends_after=NULL")
                else s.exec("UPDATE sync SET note_ends_after=?", next)
            }
            if (next == null) return
        }
    }

    /**
     * The verified file lives at this name; downloads are appended to a sibling .part file.
     */
    fun photoPath(id: ByteArray) = File(directory, "${uuid(id)}.bin")
    suspend fun files(maxFiles: Int = Int.MAX_VALUE, afterChunk: ((Long) -> Unit)? = null) {
        if (stoppedUntilRestart) throw IOException("acceptance_stopped_until_restart")
        val start = System.nanoTime()
        directory.mkdirs()
        // Selects file objects matching their entity's current revision and not yet verified. The
        // rows are copied into a list so the cursor closes before any download starts.
        s.query("SELECT f.id,f.sha,f.bytes,f.storage_key FROM file_object f JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0 LIMIT ?", maxFiles).use {
            val rows = ArrayList<List<Any>>()
            while (it.moveToNext()) rows += listOf(it.getBlob(0), it.getString(1), it.getLong(2), it.getBlob(3))
            rows
        }.forEach { row ->
            currentCoroutineContext().ensureActive()
            val id = row[0] as ByteArray
            val sha = row[1] as String
            val bytes = row[2] as Long
            val storageKey = uuid(row[3] as ByteArray)
            val final = photoPath(id)
            var part = File(directory, "${uuid(id)}.part")
            // Existing bytes, from the final file if present or else the partial one, set where
            // the download resumes.
            val active = if (final.exists()) final else part
            var offset = if (active.exists()) active.length() else 0L
            check(offset <= bytes)
            plan?.invoke(ReplicaWork("file:${uuid(id)}", bytes - offset))
            if (offset < bytes) {
                // Resume the partial download from the bytes already on disk.
                val stream = http.stream("/files/$storageKey/content", headers = PreviewTransport.resumed(offset))
                try {
                    // A resumed request must return 206 with the exact remaining range; a fresh
                    // one must return 200.
                    check(stream.responseCode == if (offset > 0) 206 else 200)
                    if (offset > 0) check(stream.getHeaderField("Content-Range") == "bytes $offset-${bytes - 1}/$bytes")
                    FileOutputStream(part, true).use { output ->
                        stream.inputStream.use { input ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                offset += read
                                check(offset <= bytes)
                                output.write(buffer, 0, read)
                                photoBytes += read
                                // With a chunk callback, each chunk is synced to disk before the
                                // callback sees the new offset.
                                if (afterChunk != null) { output.fd.sync(); afterChunk(offset) }
                                stopAfterFileBytes?.let { limit ->
                                    if (offset >= limit) { output.fd.sync(); stopAfterFileBytes = null; throw IOException("acceptance_stop_mid_file:$offset") }
                                }
                            }
                        }
                        output.fd.sync()
                    }
                } finally {
                    stream.disconnect()
                }
            } else {
                // Nothing left to fetch: verify the file already on disk.
                part = active
            }
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(part).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // A full-length file with the wrong hash is deleted so the next attempt starts from
            // zero. A short file is kept, so the next call resumes it.
            if (part.length() != bytes || actual != sha) { if (part.length() == bytes) part.delete(); throw IllegalStateException("file_verification_failed") }
            if (part != final) check(part.renameTo(final))
            // Syncing the directory makes the rename durable before progress is recorded.
            val descriptor = Os.open(directory.path, OsConstants.O_RDONLY, 0)
            try { Os.fsync(descriptor) } finally { Os.close(descriptor) }
            if (failBeforeFileProgress) { failBeforeFileProgress = false; throw SQLiteFullException("intentional_file_progress_full") }
            // Progress is written only after the file is verified and in place, so a crash before
            // this line repeats only the check.
            s.transaction { s.exec("INSERT OR REPLACE INTO file_progress VALUES(?,?,1)", id, bytes) }
        }
        filesMs += (System.nanoTime() - start) / 1_000_000
    }
}
