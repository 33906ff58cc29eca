/*
 * Drives a resumable export of the diary. A journal saved in job.json names the current phase, and
 * run() loops through snapshot, pages, objects, validate, finish and release until the state is
 * none of these. Each phase downloads from the server over the BackupHttp built for the journal's
 * context and verifies sizes and SHA-256 hashes. It appends entries to partial.zip through
 * ZipAppender and saves the appender counters and log lengths after every committed entry, so a
 * later run reopens the archive where the last save left it. Failures become an error code plus a
 * resumable flag. Cancellation deletes staging and queues a server snapshot release that
 * retryReleases keeps retrying.
 */
package app.ralrevel.preview

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The clock and the sleep between snapshot polls default to System.currentTimeMillis and
 * Thread.sleep. httpFor builds a client per context, so every request of a job goes out under the
 * journal's context.
 */
class BackupEngine(
    val root: File,
    internal val contract: () -> WireContract,
    internal val openDb: (File) -> IndexDb,
    internal val current: () -> BackupContext?,
    private val httpFor: (BackupContext) -> BackupHttp,
    val appName: String,
    val appVersion: String,
    internal val now: () -> Long = System::currentTimeMillis,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    // Last phase label, such as "page:3" or "object:12". It is null when idle and "cancelled"
    // after a cancelled run, and every change fires onChange.
    @Volatile var activity: String? = null; private set
    // Fired after each journal save, each status change and each cleanup, on whatever thread runs
    // the engine.
    var onChange: (() -> Unit)? = null
    // Called with markers such as "response:start", "mid:<path>" and "committed:<path>", marking
    // where the export stands relative to each response and commit.
    @Volatile var probe: ((String) -> Unit)? = null
    // Cancellation flag of the running action. It is replaced rather than reset, so a flag handed
    // to an earlier run keeps its value.
    @Volatile private var active = AtomicBoolean(false)
    // Lock over reads and writes of job.json, so begin's existence check and its first save cannot
    // interleave with another save.
    private val gate = Any()
    private val jobFile get() = File(root, "job.json")
    val lastFile get() = File(root, "last-export.json")
    private val pendingFile get() = File(root, "release-pending.json")

    // True once cancellation has been requested; ZipAppender writes receive it as their cancel
    // check.
    internal val cancelled get() = active.get()
    fun staging(j: BackupJournal) = File(root, j.id)
    fun partial(j: BackupJournal) = File(staging(j), "partial.zip")
    // Rebuilds the journal from job.json on every call, so callers see the last saved state. It is
    // null when no job exists.
    fun job(): BackupJournal? = synchronized(gate) { BackupFiles.read(jobFile)?.let { BackupJournal.of(it) } }
    fun last(): LinkedHashMap<String, Any?>? = runCatching { BackupFiles.read(lastFile) }.getOrNull()

    internal fun save(j: BackupJournal) {
        // Each save is a commit point: anything written after the previous save is discarded or
        // redone when the job resumes.
        synchronized(gate) { BackupFiles.write(jobFile, backupJsonText(j.json())) }
        onChange?.invoke()
    }

    internal fun status(value: String?) {
        activity = value
        onChange?.invoke()
    }

    // Hands out a fresh flag for a new run, so requestCancel affects only that flag.
    fun newAction(): AtomicBoolean { active = AtomicBoolean(false); return active }
    internal fun adopt(action: AtomicBoolean) { active = action }
    fun requestCancel() { active.set(true) }
    // Thrown between steps; run() turns it into cleanup rather than a failed journal.
    internal fun checkCancel() { if (active.get()) throw CancellationException("cancelled") }

    fun begin(context: BackupContext, localPending: Long): BackupJournal = synchronized(gate) {
        // Only one job may exist. job() takes the same lock again, which works because the monitor
        // is reentrant.
        check(job() == null) { "export_job_exists" }
        root.mkdirs()
        BackupJournal(UUID.randomUUID().toString(), now(), context, localPending).also {
            // mkdirs returns false when the directory exists or cannot be made, so the start fails
            // before any journal is written.
            if (!staging(it).mkdirs()) error("staging")
            save(it)
        }
    }

    // Returns the first state that is not a phase, or one of these: "none" without a job,
    // "failed", or "cancelled:confirmed" / "cancelled:pending" depending on whether this
    // snapshot's release was confirmed.
    fun run(action: AtomicBoolean = newAction()): String {
        active = action
        var j = job() ?: return "none"
        // A failed job resumes at the phase recorded when it failed, or at snapshot if none was
        // recorded. The error is cleared before looping.
        if (j.state == "failed") { j.state = j.phase ?: "snapshot"; j.error = null; j.phase = null; save(j) }
        try {
            while (true) {
                checkCancel()
                when (j.state) {
                    "snapshot" -> snapshot(j)
                    "pages" -> pages(j)
                    "objects" -> objects(j)
                    "validate" -> validateStaging(j)
                    "finish" -> finish(j)
                    "release" -> release(j)
                    else -> { status(null); return j.state }
                }
                // Each phase saves the journal itself, so the loop reloads it to see the new
                // state.
                j = job()!!
            }
        } catch (e: Exception) {
            // Checking the flag too means a cancel that surfaces as any other exception is still
            // handled as cancellation.
            if (e is CancellationException || action.get()) {
                // Falls back to the in-memory journal when job.json is already gone.
                val confirmed = cleanup(job() ?: j)
                status("cancelled")
                return if (confirmed) "cancelled:confirmed" else "cancelled:pending"
            }
            val (code, resume) = classify(e)
            val current = job() ?: return "none"
            // The failing phase is kept in phase so the next run() restarts there.
            current.phase = current.state
            current.state = "failed"
            current.error = code
            current.resumable = resume
            current.errorAt = now()
            save(current)
            status(null)
            return "failed"
        }
    }

    // Maps an exception to an error code and whether retrying can succeed. Branch order matters. A
    // 404 with file_missing is resumable, while any other 404 is snapshot_missing. 401 is tested
    // before device_revoked, so a 401 carrying that code stays unauthorized and resumable, while a
    // 403 with device_revoked is not resumable.
    internal fun classify(e: Exception): Pair<String, Boolean> = when (e) {
        is BackupFault -> e.code to e.resumable
        is DispatchContextChanged -> "context_changed" to false
        is HttpFault -> when {
            e.status == 410 -> "snapshot_expired" to false
            e.status == 404 && e.code == "file_missing" -> "file_missing" to true
            e.status == 404 -> "snapshot_missing" to false
            e.status == 409 && (e.code == "snapshot_limit" || e.code == "snapshot_building") -> e.code to true
            e.status >= 500 -> "server_error" to true
            e.status == 401 -> "unauthorized" to true
            e.code == "device_revoked" -> "device_revoked" to false
            e.status == 403 && e.code == "forbidden" -> "export_forbidden" to false
            else -> e.code to false
        }
        is IOException -> "disk_error" to true
        else -> "local_error:${e.javaClass.simpleName}" to true
    }

    // Fails when the active context no longer equals the journal's. Phases call it just before
    // each commit.
    internal fun guard(j: BackupJournal) { if (current() != j.context) throw BackupFault("context_changed") }
    internal fun http(j: BackupJournal) = httpFor(j.context)

    // With no job there is nothing to release, so the result is true.
    fun cancelIdle(): Boolean = job()?.let { cleanup(it) } ?: true

    // Discards the current job and starts a fresh one for the present context, carrying
    // localPending over. Returns null without a job or without an active context.
    fun restart(): BackupJournal? {
        val old = job() ?: return null
        cleanup(old)
        val context = current() ?: return null
        return begin(context, old.localPending)
    }

    // Order matters: staging is removed and the release queued before job.json is deleted, so the
    // snapshot is already on the pending list when the job disappears. Returns true only if this
    // job's release was confirmed now.
    internal fun cleanup(j: BackupJournal): Boolean {
        staging(j).deleteRecursively()
        addPending(j)
        synchronized(gate) { jobFile.delete() }
        onChange?.invoke()
        return retryReleases(j.context, j.id)
    }

    // A missing or malformed pending file reads as an empty list.
    private fun pending(): MutableList<LinkedHashMap<String, Any?>> = runCatching {
        (jArr(parseJson(pendingFile.readBytes()))!!.map { jObj(it)!! }).toMutableList()
    }.getOrDefault(mutableListOf())
    private fun writePending(list: List<LinkedHashMap<String, Any?>>) {
        if (list.isEmpty()) { pendingFile.delete(); return }
        BackupFiles.write(pendingFile, backupJsonText(ArrayList(list)))
    }

    // Queuing is idempotent per job id. The row stores the context so a later call can release it
    // under that same context.
    internal fun addPending(j: BackupJournal) {
        val list = pending()
        if (list.any { it["id"] == j.id }) return
        list.add(linkedMapOf<String, Any?>("id" to j.id, "at" to JNum(now().toString()), "owner" to j.context.owner,
            "installation" to j.context.installation, "scope" to j.context.scope))
        writePending(list)
    }

    // Releases queued snapshots whose context equals ctx while it is still current; rows of other
    // contexts stay queued. Returns whether the row with id watch was released. With an empty
    // queue it returns true only when nothing is watched.
    internal fun retryReleases(ctx: BackupContext?, watch: String? = null): Boolean {
        var confirmed = false
        val rows = pending()
        if (rows.isEmpty()) return watch == null
        val keep = mutableListOf<LinkedHashMap<String, Any?>>()
        var position = 0
        try {
            rows.forEachIndexed { index, row ->
                position = index
                // Pending releases older than eight days are dropped.
                if (now() - jLong(row["at"]) > 691_200_000L) return@forEachIndexed
                val context = BackupContext(row["owner"] as String, row["installation"] as String, row["scope"] as String)
                val selected = ctx != null && context == ctx && current() == context
                if (!selected) { keep.add(row); return@forEachIndexed }
                val finished = try {
                    val body = jObj(parseJson(httpFor(context).delete("/diary/snapshots/${row["id"]}?purpose=export")))
                    body?.get("kind") == "snapshotReleased"
                } catch (e: HttpFault) { e.status == 409 && e.code == "snapshot_purpose" }
                if (finished) { if (row["id"] == watch) confirmed = true } else keep.add(row)
            }
        } catch (_: Exception) {
            // On an unexpected error, the failing row and all later rows are kept. Rows released
            // before it stay dropped.
            for (index in position until rows.size) keep.add(rows[index])
        } finally {
            // The rewrite runs even after an error, and its own failure is ignored.
            runCatching { writePending(keep) }
        }
        return confirmed
    }

    private fun snapshot(j: BackupJournal) {
        status("snapshot")
        guard(j)
        // Retries earlier queued releases for this context before asking for a new snapshot.
        retryReleases(j.context)
        val http = http(j)
        // The journal id is sent as the snapshot id, so polling, the manifest, pages and the later
        // release all use it.
        var s = jObj(parseJson(http.post("/diary/snapshots", backupCanonical(mapOf("kind" to "snapshotStart", "purpose" to "export", "id" to j.id)), 1048576)))
            ?: throw BackupFault("protocol_error")
        probe?.invoke("response:start")
        var polls = 0
        while (s["status"] == "building") {
            polls++
            if (polls > 450) throw BackupFault("snapshot_timeout", true)
            checkCancel()
            sleep(2000)
            s = jObj(parseJson(http.get("/diary/snapshots/${j.id}", 1048576)))
                ?: throw BackupFault("protocol_error")
        }
        if (s["status"] != "ready") throw BackupFault("snapshot_failed")
        if (s["purpose"] != "export" || s["id"] != j.id) throw BackupFault("snapshot_purpose")
        val stage = staging(j)
        val header = File(stage, "server-manifest.json")
        // The manifest goes straight to disk, capped at 33,554,432 bytes, and is fsynced before it
        // is parsed.
        http.stream("/diary/snapshots/${j.id}/manifest", BackupFormat.MANIFEST_BYTES) { FileOutputStream(header).use { file -> it.copyTo(file); file.fd.sync() } }
        // Counts the start request and the manifest download; polls are not counted.
        j.requests += 2
        val hashes = File(stage, "page-hashes.txt")
        // Parsing writes one page hash per line to page-hashes.txt, which pageHash reads by fixed
        // offset.
        val manifest = FileOutputStream(hashes).use { hashOut ->
            val result = FileInputStream(header).use { source ->
                ServerManifests.read(source) { _, sha -> hashOut.write((sha + "\n").toByteArray(Charsets.US_ASCII)) }
            }
            hashOut.fd.sync()
            result
        }
        // The descriptor must equal the snapshot status, the hash-list digest must match
        // manifestSha, the page count must match pages, and preparations must be present.
        if (!jsonEquals(manifest.descriptor, s) || manifest.pageHashesSha != s["manifestSha"] || manifest.pages != jInt(s["pages"]) || manifest.preparations == null) throw BackupFault("server_manifest")
        guard(j)
        // With every offset and count at zero, the appender starts an empty archive.
        partial(j).delete()
        ZipAppender.open(partial(j), File(stage, "cd.bin"), j.created, 0, 0, 0, 0).use { appender ->
            File(stage, "inventory.jsonl").writeBytes(ByteArray(0))
            File(stage, "roster.jsonl").writeBytes(ByteArray(0))
            val pending = FileInputStream(header).use { appender.write("server-manifest.json", it, true, BackupFormat.MANIFEST_BYTES, { active.get() }) }
            appender.commit(pending)
            val inventory = File(stage, "inventory.jsonl")
            j.inventoryLength = BackupFiles.append(inventory, listOf(line(pending.entry.name, "serverManifest", pending.entry.size, pending.sha, null)))
            // These casts throw if a field is missing or not a string, and classify then reports a
            // resumable local_error.
            j.h = s["h"] as String
            j.capturedAt = s["capturedAt"] as String
            j.manifestSha = s["manifestSha"] as String
            j.pages = manifest.pages
            // Saved appender state lets open() reopen the archive at exactly this point.
            j.offset = appender.offset
            j.directoryLength = appender.directoryLength
            j.count = appender.count
            j.unpacked = appender.unpacked
            j.rosterLength = 0
            j.state = "pages"
        }
        // This save commits the phase; a crash before it reruns snapshot from the start.
        save(j)
        probe?.invoke("committed:server-manifest.json")
    }

    internal fun line(path: String, kind: String, bytes: Long, sha: String, media: String?): ByteArray {
        val map = linkedMapOf<String, Any?>("path" to path, "kind" to kind, "bytes" to bytes.toString(), "sha256" to sha)
        media?.let { map["mediaType"] = it }
        return backupJsonText(map)
    }

    // Both logs are cut back to the lengths recorded at the last save, dropping lines from a
    // commit whose journal was never saved.
    internal fun open(j: BackupJournal): ZipAppender {
        if (!partial(j).exists()) throw BackupFault("partial_missing")
        BackupFiles.truncate(File(staging(j), "inventory.jsonl"), j.inventoryLength)
        BackupFiles.truncate(File(staging(j), "roster.jsonl"), j.rosterLength)
        return ZipAppender.open(partial(j), File(staging(j), "cd.bin"), j.created, j.offset, j.directoryLength, j.count, j.unpacked)
    }

    // Each line is 64 hex characters plus a newline, so page n starts at byte 65·n. For example,
    // page 3 occupies bytes 195 to 258.
    private fun pageHash(j: BackupJournal, page: Int): String = RandomAccessFile(File(staging(j), "page-hashes.txt"), "r").use {
        val bytes = ByteArray(64)
        it.seek(page.toLong() * 65L)
        it.readFully(bytes)
        String(bytes, Charsets.US_ASCII)
    }

    private fun roster(j: BackupJournal, skip: Int = 0, block: (Map<String, Any?>) -> Unit) {
        File(staging(j), "roster.jsonl").useLines { seq ->
            seq.forEachIndexed { index, line -> if (index >= skip) block(jObj(parseJson(line.toByteArray()))!!) }
        }
    }

    // Re-reads the manifest only for its (job, sha, bytes) preparation list.
    internal fun listing(j: BackupJournal): List<Triple<String, String, Long>> = FileInputStream(File(staging(j), "server-manifest.json")).use {
        ServerManifests.read(it) { _, _ -> }.preparations ?: throw BackupFault("server_manifest")
    }

    private fun pages(j: BackupJournal) {
        val stage = staging(j)
        val inventory = File(stage, "inventory.jsonl")
        val http = http(j)
        open(j).use { appender ->
            val rows = HashSet<String>()
            roster(j) {
                val label = (it["kind"] as String) + ":" + it["id"]
                rows.add(label)
            }
            for (page in j.nextPage until j.pages) {
                status("page:$page")
                checkCancel()
                val body = http.get("/diary/snapshots/${j.id}/pages/$page", BackupFormat.PAGE_BYTES)
                probe?.invoke("response:page:$page")
                // The raw page bytes must match the manifest hash before they are parsed.
                if (shaHex(body) != pageHash(j, page)) throw BackupFault("page_integrity")
                val value = jObj(parseJson(body)) ?: throw BackupFault("page_shape")
                val discovered = ArrayList<ByteArray>()
                for (stateRecord in jArr(value["states"]) ?: throw BackupFault("page_shape")) {
                    val state = jObj(stateRecord)!!
                    // This body shadows the page bytes only inside the loop; the archive write
                    // below still uses the downloaded page.
                    val body = jObj(state["body"]) ?: throw BackupFault("page_shape")
                    val inline = jObj(body["inline"])
                    // An inline file must carry a mediaType. Otherwise a body with a file
                    // reference is recorded as an external entity.
                    if (inline?.get("type") == "file") addEntry(
                        rows, j, discovered, "file", state["id"] as? String, inline["sha"] as? String, inline["bytes"] as? String,
                        inline["mediaType"] as? String ?: throw BackupFault("page_shape"))
                    else if (body["file"] != null) addEntry(rows, j, discovered, "externalEntity",
                        body["file"] as? String, body["sha"] as? String, body["bytes"] as? String, null)
                }
                val metrics = jObj(value["metrics"])
                for (recordValue in jArr(metrics?.get("records")) ?: throw BackupFault("page_shape")) {
                    val record = jObj(recordValue)!!
                    if (record["file"] != null) addEntry(rows, j, discovered, "externalMetric",
                        record["file"] as? String, record["sha"] as? String, record["bytes"] as? String, null)
                }
                guard(j)
                val path = BackupFormat.pagePath(page)
                val pending = appender.write(path, ByteArrayInputStream(body), true, BackupFormat.PAGE_BYTES, { cancelled }, { probe?.invoke("mid:$path") })
                // Per page, the order is: commit the entry, append the inventory and roster lines,
                // then save. A crash before the save is undone by open() on resume.
                appender.commit(pending)
                j.inventoryLength = BackupFiles.append(inventory, listOf(line(pending.entry.name, "page", pending.entry.size, pending.sha, null)))
                j.rosterLength = BackupFiles.append(File(stage, "roster.jsonl"), discovered)
                j.nextPage = page + 1
                j.offset = appender.offset
                j.directoryLength = appender.directoryLength
                j.count = appender.count
                j.unpacked = appender.unpacked
                j.requests += 1
                save(j)
                probe?.invoke("committed:$path")
            }
        }
        val preparations = ArrayList<ByteArray>()
        for ((job, sha, bytes) in listing(j)) {
            status("preparation:$job")
            checkCancel()
            val body = http.get("/diary/snapshots/${j.id}/preparations/$job", 1_048_576)
            // Each header must match the size and SHA-256 listed in the manifest before it is
            // parsed and checked against h.
            if (body.size.toLong() != bytes || shaHex(body) != sha) throw BackupFault("preparation_header_identity")
            val value = try { parseJson(body) } catch (_: BackupFault) { throw BackupFault("preparation_header_json") }
            val checked = BackupPreparations.check(value, j.h!!.toLong())
            if (checked.job != job) throw BackupFault("preparation_header_job")
            guard(j)
            // Kept in staging so the objects phase can archive it without downloading it again.
            BackupFiles.write(File(stage, "prep-$job.json"), body)
            preparations.add(backupJsonText(mapOf("kind" to "preparation", "id" to job, "sha" to sha, "bytes" to bytes.toString())))
            checked.prepared.forEach {
                preparations.add(backupJsonText(mapOf("kind" to "preparationPart", "id" to job, "ordinal" to JNum(it.ordinal.toString()), "sha" to it.sha, "bytes" to it.bytes.toString())))
            }
        }
        // Cuts the roster back to its page-only length, so rerunning after a crash before the save
        // below does not append preparation rows twice.
        BackupFiles.truncate(File(stage, "roster.jsonl"), j.rosterLength)
        val total = BackupFiles.append(File(stage, "roster.jsonl"), preparations)
        var objects = 0; var objectBytes = 0L
        // Totals every roster row, preparations included. Images over 20,971,520 bytes and any
        // object over 268,435,456 bytes are rejected.
        roster(j) { row ->
            val size = (row["bytes"] as String).toLong()
            objects++
            objectBytes += size
            (row["mediaType"] as? String)?.lowercase()?.let { media ->
                if (media.startsWith("image/") && size > BackupFormat.PHOTO_BYTES) throw BackupFault("photo_limit")
            }
            if (size > BackupFormat.OBJECT_BYTES) throw BackupFault("object_limit")
        }
        // Written entries plus one per object plus one more must stay within 100,001. For example,
        // 30,000 entries and 70,000 objects sum to 100,001 and pass, while one more object fails.
        if (j.count + objects + 1L > BackupFormat.ENTRIES) throw BackupFault("entries_limit")
        // The same check for unpacked size, keeping 32 MiB in reserve under 8 GiB.
        if (j.unpacked + objectBytes + BackupFormat.MANIFEST_BYTES > BackupFormat.UNPACKED_BYTES) throw BackupFault("unpacked_limit")
        j.objects = objects
        j.objectBytes = objectBytes
        j.rosterLength = total
        j.state = "objects"
        save(j)
    }

    // Validates the id, hash and size formats, then records each kind:id once; a repeat returns
    // silently. The guard counts distinct rows plus pages plus two against 100,001.
    private fun addEntry(rows: HashSet<String>, journal: BackupJournal, list: ArrayList<ByteArray>, kind: String, id: String?, sha: String?, bytes: String?, media: String?) {
        if (!BackupFormat.isUuid(id) || !BackupFormat.isSha(sha) || !BackupFormat.isInt64(bytes)) throw BackupFault("page_shape")
        if (!rows.add("$kind:$id")) return
        if (rows.size + journal.pages + 2 > BackupFormat.ENTRIES) throw BackupFault("entries_limit")
        val map = mutableMapOf<String, Any?>("kind" to kind, "id" to id, "sha" to sha, "bytes" to bytes)
        media?.let { map["mediaType"] = it }
        list.add(backupJsonText(map))
    }

    // The flag passed to write is false only for file rows.
    private fun streamEntry(appender: ZipAppender, name: String, kind: String, size: Long, given: InputStream): ZipPending =
        appender.write(name, given, kind != "file", size, { cancelled }, { probe?.invoke("mid:$name") })

    private fun objects(j: BackupJournal) {
        val stage = staging(j)
        val http = http(j)
        open(j).use { appender ->
            var index = j.nextObject
            var seen = 0
            File(stage, "roster.jsonl").useLines { seq ->
                seq.forEach { text ->
                    if (seen++ < j.nextObject) return@forEach
                    val row = jObj(parseJson(text.toByteArray()))!!
                    status("object:$index")
                    checkCancel()
                    val kind = row["kind"] as String
                    val id = row["id"] as String
                    val sha = row["sha"] as String
                    val bytes = (row["bytes"] as String).toLong()
                    // Only preparation parts carry an ordinal; other rows get -1.
                    val ordinal = jIntOrNull(row["ordinal"]) ?: -1
                    // Unmatched kinds, which are externalMetric rows, fall through to the metric
                    // path.
                    val (path, name) = when (kind) {
                        "file" -> "/diary/snapshots/${j.id}/files/$id" to "files/$id"
                        "externalEntity" -> "/diary/state-files/$id" to "external/entity/$id.json"
                        "preparation" -> null to BackupPreparations.headerPath(id)
                        "preparationPart" -> "/diary/snapshots/${j.id}/preparations/$id/parts/$ordinal" to BackupPreparations.partPath(id, ordinal)
                        else -> "/diary/metric-state-files/$id" to "external/metric/$id.json"
                    }
                    // Preparation headers come from the prep file saved during pages. Every other
                    // kind is streamed with its expected size as the limit.
                    val pending = if (path == null) FileInputStream(File(stage, "prep-$id.json")).use { appender.write(name, it, true, bytes, { cancelled }) }
                        else try { http.stream(path, bytes) { streamEntry(appender, name, kind, bytes, it) } }
                        catch (e: HttpFault) {
                            // A missing external file becomes a resumable external_missing; other
                            // HTTP faults reach classify unchanged.
                            if ((kind == "externalEntity" || kind == "externalMetric") && e.status == 404) throw BackupFault("external_missing", true)
                            throw e
                        }
                    // Size and hash are checked before commit, so a mismatched entry is never
                    // committed.
                    if (pending.entry.size != bytes || pending.sha != sha) throw BackupFault(
                        when (kind) { "file" -> "file_integrity"; "preparation" -> "preparation_header_identity"
                            "preparationPart" -> "preparation_part_identity"; else -> "external_integrity" })
                    guard(j)
                    appender.commit(pending)
                    val mediaType = row["mediaType"] as? String
                    j.inventoryLength = BackupFiles.append(File(stage, "inventory.jsonl"), listOf(line(name, kind, bytes, sha, mediaType)))
                    index++
                    if (path != null) j.requests += 1
                    j.nextObject = index
                    j.offset = appender.offset
                    j.directoryLength = appender.directoryLength
                    j.count = appender.count
                    j.unpacked = appender.unpacked
                    save(j)
                    probe?.invoke("committed:$name")
                }
            }
        }
        // Reached once every roster row is committed.
        j.state = "finish"
        save(j)
    }

}
