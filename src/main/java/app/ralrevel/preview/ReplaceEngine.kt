/*
 * Runs a diary replacement end to end: a picked archive is copied, hashed and validated into a
 * read-only checked copy, then held under a host barrier as a persisted ReplaceJob. The job is
 * bound to the server's replacement base and a backup receipt, then driven through start, chunked
 * upload, validate, prepare and ready until the user confirms the commit. Each state change is
 * written to the journal through save, so run, settle and confirm can resume from whatever state
 * was last stored. Public operations that change state pass through exclusive, which admits one at
 * a time, and journal file access is serialized on lock.
 */
package app.ralrevel.preview

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Collaborators arrive as functions, so the clock, free-space probe and HTTP client come from the
 * caller. chunkLimit caps each upload chunk and defaults to 1,048,576 bytes.
 */
class ReplaceEngine(
    val paths: ReplacePaths,
    internal val host: ReplaceHost,
    internal val contract: () -> WireContract,
    internal val openDb: (File) -> IndexDb,
    internal val http: (ReplaceBase, Boolean) -> RestoreHttp,
    internal val now: () -> Long = System::currentTimeMillis,
    internal val usable: (File) -> Long = { it.usableSpace },
    private val chunkLimit: Int = 1_048_576,
) {
    // Guards reads and writes of the journal file paths.job between job() and save().
    internal val lock = Any()
    // Holds the kind name of the exclusive operation now running, or null when idle.
    private val busy = AtomicReference<String?>(null)
    // Error codes that, on a start request answered with status 409, 413 or 507, are kept as a
    // local refusal instead of being rethrown.
    private val START_REFUSALS = setOf(
        "base_changed",
        "diary_replaced",
        "target_empty",
        "backup_mismatch",
        "replacement_busy",
        "replacement_limit",
        "replacement_conflict",
        "archive_limit",
        "server_space",
        "wire_invalid",
    )
    // Current step label set through status; volatile so readers on other threads see the latest
    // value.
    @Volatile var activity: String? = null
        private set
    // Invoked after status changes, journal saves, staging and discard.
    var onChange: (() -> Unit)? = null
    // Receives named checkpoints through point, such as "hold:barrier" or "commit:before"; when
    // null, point does nothing and returns null.
    @Volatile var probe: ((String) -> Unit)? = null

    internal fun status(value: String?) {
        activity = value
        onChange?.invoke()
    }

    internal fun point(p: String): Unit? = probe?.invoke(p)

    val running: String?
        get() = busy.get()

    /** Runs [block] unless another operation of this engine is already in progress. */
    internal fun <T> exclusive(kind: String, block: () -> T): T {
        // compareAndSet makes a second caller fail at once with replace_busy rather than wait. The
        // finally clears busy and the status label even when block throws.
        if (!busy.compareAndSet(null, kind)) throw BackupFault("replace_busy")
        try { return block() } finally { busy.set(null); status(null) }
    }

    // Returns null when no journal exists; any read or parse failure becomes journal_unreadable.
    fun job(): ReplaceJob? = synchronized(lock) {
        if (!paths.job.exists()) return@synchronized null
        val job = try { ReplaceJob.of(BackupFiles.read(paths.job)!!) }
            catch (e: Exception) { throw BackupFault("journal_unreadable") }
        // The cancel-intent result is marked on the returned object only and is not saved here.
        when (intentOf(job)) { "this" -> job.cancelPending = true; "unreadable" -> job.intentUnreadable = true }
        job
    }

    internal fun save(j: ReplaceJob) {
        // headroom is called before the write whenever the commit has gone out or the state is
        // past commit.
        if (j.commitSent || j.state in AFTER_COMMIT) host.headroom(j)
        synchronized(lock) { BackupFiles.write(paths.job, backupJsonText(j.json())) }
        host.changed()
        onChange?.invoke()
    }

    // Any failure, including a missing file, gives null.
    fun checked(): ReplaceChecked? = runCatching {
        ReplaceChecked.of(BackupFiles.read(paths.checked))
    }.getOrNull()

    fun last(): LinkedHashMap<String, Any?>? = runCatching { BackupFiles.read(paths.last) }.getOrNull()

    fun stage(doc: DocumentPort, uri: String, cancelled: () -> Boolean = { false }): LinkedHashMap<String, Any?> =
        exclusive("stage") { stageNow(doc, uri, cancelled) }

    /** Copies the picked archive into the incoming area, validates it and keeps it as the checked copy. */
    private fun stageNow(doc: DocumentPort, uri: String, cancelled: () -> Boolean): LinkedHashMap<String, Any?> {
        // Staging is refused while a barrier exists or paths.records() reports anything but
        // "none".
        if (host.barrier() != null || paths.records() != "none") throw BackupFault("replace_active")
        val incoming = paths.incoming
        // The incoming area is emptied before use and removed again in the finally, so files from
        // an earlier attempt never mix in.
        incoming.deleteRecursively(); incoming.mkdirs()
        val file = File(incoming, "archive.zip")
        val displayName = restoreDisplayName(runCatching { doc.name(uri) }.getOrNull())
        try {
            status("stage:copy")
            // When the size is unknown, the limit check is skipped and the space check needs only
            // 64 MiB (67,108,864 bytes) free. For example, a 100 MiB archive needs 164 MiB usable
            // at paths.check.
            val size = runCatching { doc.size(uri) }.getOrNull()
            if (size != null && size > RestoreEngine.ARCHIVE_LIMIT) return stageRefusal(displayName, "check_too_large")
            if (usable(paths.check) < (size ?: 0L) + 67_108_864L) return stageRefusal(displayName, "restore_space")
            val input = try { doc.read(uri) } catch (e: IOException) { return stageRefusal(displayName, "source_unreadable") }
                catch (e: SecurityException) { return stageRefusal(displayName, "source_unreadable") }
            // Bytes are hashed while written. flush and fd.sync push them to storage before the
            // validator reads the file.
            val (bytes, sha) = input.use { source -> file.outputStream().use { out ->
                val counted = copyCounted(source, out, cancelled)
                out.flush(); out.fd.sync(); counted
            } }
            status("stage:validate")
            val check = BackupValidator.validate(file, File(incoming, "index"), openDb, contract(), cancelled)
            if (!check.ok) return stageRefusal(displayName, check.code ?: "archive_invalid")
            // The validator's own byte count and hash must equal those taken during the copy;
            // otherwise the file changed in between.
            if (check.fileBytes != bytes || check.fileSha != sha) return stageRefusal(displayName, "staging_changed")
            val summary = linkedMapOf<String, Any?>(
                "version" to JNum(check.version.toString()), "h" to check.h, "capturedAt" to check.capturedAt,
                "snapshot" to check.snapshot, "entries" to JNum(check.entries.toString()), "unpacked" to check.unpacked.toString(),
                "objects" to JNum(check.objects.toString()), "families" to check.families, "preparations" to check.preparations,
            )
            // The previous checked copy is read-only, so it is made writable before delete. The
            // new one is moved in atomically and locked read-only again.
            paths.checkedArchive.setWritable(true); paths.checkedArchive.delete()
            Files.move(file.toPath(), paths.checkedArchive.toPath(), StandardCopyOption.ATOMIC_MOVE)
            paths.checkedArchive.setReadOnly()
            // The record is written after the move, so it describes the archive already in place.
            val record = ReplaceChecked(displayName, bytes, sha, summary, now())
            BackupFiles.write(paths.checked, backupJsonText(record.obj()))
            onChange?.invoke()
            return linkedMapOf("ok" to true, "name" to displayName, "bytes" to bytes.toString(), "sha256" to sha, "check" to summary)
        } catch (e: BackupFault) { return stageRefusal(displayName, e.code) }
        catch (e: IOException) { return stageRefusal(displayName, if (usable(paths.check) < 67_108_864L) "restore_space" else "disk_error") }
        finally { incoming.deleteRecursively() }
    }

    // Refusals are returned as data with ok false rather than thrown.
    private fun stageRefusal(name: String?, code: String): LinkedHashMap<String, Any?> =
        linkedMapOf("ok" to false, "code" to code, "name" to name)

    // Cancellation is checked before each read. The limit is enforced on bytes actually read,
    // because the declared size may be missing. Returns the byte count and the hex SHA-256.
    private fun copyCounted(input: InputStream, out: OutputStream, cancelled: () -> Boolean): Pair<Long, String> {
        val hash = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536); var copied = 0L
        while (true) {
            if (cancelled()) throw CancellationException("cancelled")
            val size = try { input.read(buffer) } catch (e: IOException) { throw BackupFault("source_unreadable") }
            if (size < 0) break
            copied += size
            if (copied > RestoreEngine.ARCHIVE_LIMIT) throw BackupFault("check_too_large")
            hash.update(buffer, 0, size); out.write(buffer, 0, size)
        }
        return copied to hexOf(hash.digest())
    }

    // Refused while a barrier exists, so a held job's archive is never dropped from here.
    fun discardChecked(): String = exclusive("discard") {
        if (host.barrier() != null) throw BackupFault("replace_active")
        paths.dropCheck(); onChange?.invoke(); "discarded"
    }

    // Checks the length first, then re-hashes the whole file. Runs before hold, start and every
    // upload pass to prove the archive still matches its recorded size and hash.
    internal fun verifyStaged(f: File, bytes: Long, sha: String) {
        if (!f.isFile || f.length() != bytes) throw BackupFault("staging_changed")
        val hash = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { val buffer = ByteArray(65_536); while (true) { val size = it.read(buffer); if (size < 0) break; hash.update(buffer, 0, size) } }
        if (hexOf(hash.digest()) != sha) throw BackupFault("staging_changed")
    }

    // Read-only preview of the server's replacement base. It uses the same entry checks as
    // settling, but builds the base with head "0" and zero counts.
    fun inspect(): LinkedHashMap<String, Any?> = exclusive("inspect") {
        host.entry()?.let { throw BackupFault(it) }
        if (host.barrier() != null || paths.records() != "none") throw BackupFault("replace_active")
        val identity = host.identity() ?: throw BackupFault("not_connected")
        val base = ReplaceWire.base(http(identity.base("0", 0, 0, null), false).get("/diary/replacement-base"))
        entryProblem(base, host.lastGeneration())?.let { throw BackupFault(it) }
        base
    }

    // The checks run in a fixed order: an empty target wins over a busy list, and both win over a
    // generation mismatch. The generation arrives as a string and is compared after toLong.
    internal fun entryProblem(b: LinkedHashMap<String, Any?>, generation: Long): String? {
        if (b["empty"] == true) return "target_empty"
        if ((jArr(b["busy"])?.size ?: 0) > 0) return "replacement_busy"
        if ((b["generation"] as String).toLong() != generation) return "replica_generation"
        return null
    }

    // Order matters here. The staged copy is verified, the barrier is begun, and the archive is
    // moved into the job's staging path. Only after the job is saved is the checked record
    // dropped, and then settling starts at once.
    fun hold(): String = exclusive("hold") {
        val staged = checked() ?: throw BackupFault("no_copy")
        host.entry()?.let { throw BackupFault(it) }
        val identity = host.identity() ?: throw BackupFault("not_connected")
        if (paths.records() != "none") throw BackupFault("replace_active")
        verifyStaged(paths.checkedArchive, staged.bytes, staged.sha)
        val id = UUID.randomUUID().toString()
        val barrier = host.begin(id, identity.writer, host.lastGeneration())
        point("hold:barrier")
        val job = ReplaceJob(
            id, now(), staged.name, staged.bytes, staged.sha, staged.check,
            barrier.c, barrier.writer, barrier.generation,
        )
        paths.staging(id).mkdirs(); paths.checkedArchive.setWritable(true)
        Files.move(paths.checkedArchive.toPath(), paths.archive(id).toPath(), StandardCopyOption.ATOMIC_MOVE)
        paths.archive(id).setReadOnly()
        save(job); paths.dropCheck()
        settleNow(job)
    }

    // Resumes settling only for a job in holding or backup whose barrier is still in the prepare
    // phase.
    fun settle(): String = exclusive("settle") {
        val job = job() ?: throw BackupFault("no_job")
        if (job.effective !in setOf("holding", "backup")) throw BackupFault("replace_state")
        if (host.barrier()?.phase != "prepare") throw BackupFault("replace_phase")
        settleNow(job)
    }

    // The state is reset to holding and saved before host.settle, so a crash here resumes at
    // settling. Host and fetch failures call fail with true; a changed writer calls it with false.
    private fun settleNow(j: ReplaceJob): String {
        j.state = "holding"; j.error = null; j.refusal = null; save(j)
        status("settle")
        try { host.settle() } catch (e: Exception) { return fail(j, classify(e), true) }
        point("hold:settled")
        val identity = host.identity() ?: return fail(j, "not_connected", true)
        if (identity.writer != j.writer) return fail(j, "context_changed:writer", false)
        val base = try {
            ReplaceWire.base(http(identity.base("0", j.generation, 0, null), false).get("/diary/replacement-base"))
        } catch (e: Exception) { return fail(j, classify(e), true) }
        // The server base is fetched with the job's generation, so a generation move since hold
        // shows up as a refusal.
        entryProblem(base, j.generation)?.let { return refuseLocal(j, it, null) }
        val replica = jObj(base["active"])!!
        val head = base["head"] as String
        // A previously bound backup survives only if its head still equals the fresh head;
        // otherwise bindBackup must bind a new one.
        if (j.backup?.h != head) j.backup = null
        // The bound base records the head plus the active replica's entity count and per-kind
        // counts.
        j.base = identity.base(head, j.generation, jLong(replica["entities"]), jObj(replica["byKind"]))
        j.baseAt = Instant.ofEpochMilli(now()).toString()
        val local = host.local(j.c); j.local = local.obj()
        if (local.calendarPending > 0) return refuseLocal(j, "local_calendar_pending", null)
        j.state = "backup"; save(j)
        return "backup"
    }

    // Stores the code both as refusal and error, saves, and reports it as "refused_local:<code>".
    internal fun refuseLocal(j: ReplaceJob, code: String, moment: ReplaceMoment?): String {
        j.refusal = linkedMapOf("code" to code, "moment" to moment?.obj()); j.error = code
        save(j); return "refused_local:$code"
    }

    fun bindBackup(): String = exclusive("backup") {
        val job = job() ?: throw BackupFault("no_job")
        if (job.effective != "backup" || job.refusal != null) throw BackupFault("replace_state")
        // The receipt comes from the host and is validated by backupProblem before any field is
        // cast.
        val receipt = host.backup()
        backupProblem(job, receipt)?.let { throw BackupFault(it) }
        val r = receipt!!
        job.backup = ReplaceBackup(
            r["snapshot"] as String, r["h"] as String, r["manifestSha"] as String, r["sha256"] as String,
            (r["bytes"] as String).toLong(), r["name"] as? String, r["publishedAt"] as? String,
        )
        job.state = "start"; save(job)
        "start"
    }

    // Checks run in this order: bound base, receipt present, field shapes,
    // owner/installation/scope, head, age, then self-reference. For age, c.s seconds and c.n
    // nanoseconds form an instant; with c = (1000, 0), a receipt published at 999 s gives
    // backup_stale.
    fun backupProblem(j: ReplaceJob, r: LinkedHashMap<String, Any?>?): String? {
        val base = j.base ?: return "replace_unbound"
        if (r == null) return "backup_missing"
        val snapshot = r["snapshot"] as? String
        val head = r["h"] as? String ?: return "backup_receipt"
        val sha = r["sha256"] as? String
        val bytes = (r["bytes"] as? String)?.toLongOrNull()
        val publishedAt = (r["publishedAt"] as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (!BackupFormat.isUuid(snapshot) || !BackupFormat.isSha(r["manifestSha"] as? String) || !BackupFormat.isSha(sha)
            || bytes == null || publishedAt == null) return "backup_receipt"
        if (r["owner"] != base.owner || r["installation"] != base.installation || r["scope"] != base.scope) return "backup_context"
        if (head != base.head) return "backup_head"
        if (publishedAt.isBefore(Instant.ofEpochSecond(j.c.s, j.c.n.toLong()))) return "backup_stale"
        // A receipt for the archive being restored cannot serve as the backup of the current diary.
        if (sha == j.sha || snapshot == (j.check?.get("snapshot") as? String)) return "backup_is_incoming"
        return null
    }

    fun run(cancel: AtomicBoolean = AtomicBoolean(false)): String = exclusive("run") { runNow(cancel) }

    // Cancellation is handled first, then an unreadable intent, a stored refusal, and a failed
    // job. A resumable failure returns to its saved phase, or to holding, with the failure fields
    // cleared.
    private fun runNow(cancel: AtomicBoolean): String {
        val job = job() ?: return "none"
        if (job.cancelPending || cancel.get()) return cancelNow(job)
        if (job.intentUnreadable) return "blocked:cancel_intent_unreadable"
        job.refusal?.let { return "refused_local:${it["code"] as String}" }
        if (job.state == "failed") {
            if (!job.resumable) return "failed:${job.error}"
            job.state = job.phase ?: "holding"; job.phase = null; job.error = null; job.resumable = false; save(job)
        }
        val out = advance(job, cancel)
        // A late cancel is honored only while the job is neither terminal nor past commit, has not
        // sent its commit, and still has a journal.
        if ((cancel.get() || intentOf(job) == "this") && job.state !in ReplaceJob.TERMINAL
            && job.state !in AFTER_COMMIT && !job.commitSent && paths.job.exists()) return cancelNow(job)
        return out
    }

    // Loops over job states for at most HYDRATE_STEPS (100,000) passes. States that need the user,
    // such as backup or ready, return; the others advance and loop. Exceptions go to failure, and
    // are rethrown when it returns null.
    private fun advance(j: ReplaceJob, cancel: AtomicBoolean): String = try {
        var steps = 0
        while (++steps <= HYDRATE_STEPS) {
            if (j.state in ReplaceJob.TERMINAL) return complete(j)
            // Once the commit went out, cancel requests no longer stop the job.
            val after = j.commitSent || j.state in AFTER_COMMIT
            when (intentOf(j)) {
                "this" -> if (!after) return "cancel"
                "unreadable" -> if (!after) { j.intentUnreadable = true; return "blocked:cancel_intent_unreadable" }
            }
            if (!after && cancel.get()) return "cancel"
            // A job that sent its commit but still shows a pre-commit state is moved to reconcile,
            // so pre-commit steps never run again.
            if (j.commitSent && j.state in BEFORE_COMMIT) { j.state = "reconcile"; save(j) }
            when (j.state) {
                "holding" -> return settleNow(j)
                "backup" -> return "backup"
                "start" -> {
                    start(j)
                    // start can leave the state at start with a refusal stored; that refusal is
                    // returned instead of looping.
                    j.refusal?.takeIf { j.state == "start" }?.let { return "refused_local:${it["code"] as? String}" }
                }
                "upload" -> upload(j, cancel)
                "validate" -> step(j, "validate", VALIDATE_MS)
                "prepare" -> step(j, "prepare", PREPARE_MS)
                "recovered_prepare" -> return "recovered_prepare"
                "ready" -> return "ready"
                "readying" -> ready(j)?.let { return it }
                "committed", "hydrating" -> hydrate(j)?.let { return it }
                "verified" -> activate(j)
                "activating" -> return "restart_required"
                "reconcile", "recovered" -> {
                    observe(j)
                    // After observe, the loop continues only if the state moved out of these
                    // waiting states.
                    if (j.state in setOf("reconcile", "recovered", "ready", "readying")) return j.state
                }
                else -> return j.state
            }
        }
        // Reached only when the step budget runs out; the current state is returned.
        j.state
    } catch (e: Exception) {
        failure(j, e) ?: throw e
    }

    // A new writer is chosen once and persisted. A barrier in prepare is advanced to operation
    // with that writer, sha and bytes; a barrier already in operation must carry the same sha and
    // bytes.
    private fun start(j: ReplaceJob) {
        status("start")
        val base = j.base ?: throw BackupFault("replace_unbound")
        verifyStaged(paths.archive(j.id), j.bytes, j.sha)
        if (j.newWriter == null) {
            val barrier = host.barrier() ?: throw BackupFault("replace_barrier_missing")
            val writer = barrier.newWriter ?: UUID.randomUUID().toString()
            if (barrier.phase == "prepare") host.advance(j.id) { state ->
                state.copy(phase = "operation", newWriter = writer, sha = j.sha, bytes = j.bytes)
            } else if (barrier.phase != "operation" || barrier.sha != j.sha || barrier.bytes != j.bytes)
                throw BackupFault("replace_record_mismatch")
            j.newWriter = writer; save(j); point("start:barrier")
        }
        val record = backupJsonText(j.record())
        // The operation record is written to two files before the request goes out.
        BackupFiles.write(paths.operation, record); BackupFiles.write(paths.operationCopy, record)
        // startSent is persisted before posting, so a resume knows a start may have reached the
        // server.
        if (!j.startSent) { j.startSent = true; save(j) }
        point("start:before")
        val raw = try { http(base, true).post("/diary/replacements", ReplaceWire.start(j), START_MS) }
        catch (e: HttpFault) {
            // A server-side cancel ends the job as cancelled. Otherwise only the listed statuses
            // and codes become a stored refusal followed by tombstone.
            if (e.status == 409 && e.code == "replacement_cancelled") { j.state = "cancelled"; save(j); return }
            if (e.status !in setOf(409, 413, 507) || e.code !in START_REFUSALS) throw e
            j.refusal = linkedMapOf<String, Any?>("code" to e.code); j.error = e.code
            save(j); tombstone(j); return
        }
        point("start:answered")
        j.startAcknowledged = true
        apply(j, ReplaceDescriptor.parse(raw, j.id))
    }

    // The server's descriptor is fetched first. If it is gone, the job returns to start; if the
    // server has moved past upload, nothing is sent.
    private fun upload(j: ReplaceJob, cancel: AtomicBoolean) {
        status("upload")
        val base = j.base!!; val http = http(base, true)
        val current = get(j)
        if (current == null) { j.state = "start"; save(j); return }
        apply(j, current); if (j.state != "upload") return
        verifyStaged(paths.archive(j.id), j.bytes, j.sha)
        // The window is the smaller of chunkLimit and the server's chunkBytes, or 1 MiB when
        // chunkBytes is not positive. For example, with chunkBytes 262,144, bytes 600,000 and
        // received 524,288, the last chunk is 75,712 bytes.
        val window = minOf(chunkLimit.toLong(), j.chunkBytes.takeIf { it > 0L } ?: 1_048_576L)
            .toInt()
        val buffer = ByteArray(window)
        RandomAccessFile(paths.archive(j.id), "r").use { file ->
            while (j.received < j.bytes) {
                if (cancel.get()) return
                // Cancellation and cancel intent are checked before each chunk, so upload stops
                // between chunks and never mid-request.
                if (intentOf(j) in setOf("this", "unreadable")) return
                val offset = j.received
                val length = minOf(window.toLong(), j.bytes - offset).toInt()
                file.seek(offset); file.readFully(buffer, 0, length)
                // Each chunk's own SHA-256 is sent with the PUT.
                val digest = MessageDigest.getInstance("SHA-256").apply { update(buffer, 0, length) }.digest()
                val raw = try {
                    http.put(ReplaceWire.path(j.id, "/archive?offset=$offset"), buffer, length, hexOf(digest))
                } catch (e: HttpFault) {
                    when {
                        // On an offset conflict the server descriptor is applied again, and the
                        // loop reads the next offset from j.received.
                        e.status == 409 && e.code == "offset" -> {
                            apply(j, get(j) ?: throw BackupFault("replace_lost"))
                            if (j.state != "upload") return
                            continue
                        }
                        // A replayed chunk is fatal, while a state conflict refreshes from the
                        // server and returns to the caller's loop.
                        e.status == 409 && e.code == "chunk_replay" -> throw BackupFault("chunk_replay")
                        e.status == 409 && e.code == "replacement_cancelled" -> { j.state = "cancelled"; save(j); return }
                        e.status == 409 && e.code == "replacement_state" ->
                            { apply(j, get(j) ?: throw BackupFault("replace_lost")); return }
                        else -> throw e
                    }
                }
                // Counts accepted chunks; the count also names the upload checkpoint.
                j.chunks += 1
                apply(j, ReplaceDescriptor.parse(raw, j.id))
                point("upload:chunk:${j.chunks}")
                if (j.state != "upload") return
            }
        }
    }

    // Posts an empty body. On a 409 other than cancel, the server state is refreshed; if it did
    // not move from the state seen before the call, the code is thrown as a BackupFault with true.
    private fun step(j: ReplaceJob, name: String, timeout: Int) {
        status(name)
        val state = j.state
        val base = j.base!!
        val raw = try { http(base, true).post(ReplaceWire.path(j.id, "/$name"), ByteArray(0), timeout) }
        catch (e: HttpFault) {
            if (e.status == 409 && e.code == "replacement_cancelled") { j.state = "cancelled"; save(j); return }
            if (e.status != 409) throw e
            apply(j, get(j) ?: throw BackupFault("replace_lost"))
            if (j.state == state) throw BackupFault(e.code, true)
            return
        }
        apply(j, ReplaceDescriptor.parse(raw, j.id))
        point("$name:answered")
    }

    private fun ready(j: ReplaceJob): String? {
        status("ready")
        // The plan must match the job's coverage start and bound head and carry a well-formed sha
        // before anything local is checked.
        val plan = jObj(j.summary?.get("plan")) ?: throw BackupFault("protocol_error")
        val replica = jObj(j.summary?.get("replica")) ?: throw BackupFault("protocol_error")
        val confirmation = jObj(j.summary?.get("confirmation")) ?: throw BackupFault("protocol_error")
        if (!j.c.same(plan["coverageStart"]) || jObj(plan["base"])?.get("head") != j.base?.head
            || !BackupFormat.isSha(plan["sha"] as? String)) throw BackupFault("replace_record_mismatch")
        val local = host.local(j.c); j.local = local.obj()
        local.horizon?.let { return refuseLocal(j, "local_source_after_boundary", it) }
        if (local.calendarPending > 0) return refuseLocal(j, "local_calendar_pending", null)
        // On a space shortfall the state stays as it was and "space:<shortfall>" is returned, so
        // retrySpace can call ready again.
        val space = host.reserve(j, replica); j.space = space.obj()
        if (!space.ok) { save(j); return "space:${space.shortfall}" }
        // shown is the exact summary put before the user; confirm accepts only a map equal to it.
        j.shown = linkedMapOf<String, Any?>(
            "id" to j.id, "planSha" to plan["sha"], "head" to j.base!!.head, "generation" to j.generation.toString(), "scope" to j.base!!.scope,
            "c" to j.c.obj(), "confirmation" to confirmation, "archive" to plan["archive"],
            "sourceHorizon" to plan["sourceHorizon"], "settingsEpoch" to jObj(plan["effect"])?.get("settingsEpoch"),
            "preparations" to plan["preparations"], "replica" to replica,
        )
        j.state = "ready"; save(j)
        return "ready"
    }

    // Allowed only before commit and while the job waits in readying.
    fun retrySpace(): String = exclusive("space") {
        val job = job() ?: throw BackupFault("no_job")
        if (job.commitSent) throw BackupFault("commit_sent")
        if (job.state != "readying") throw BackupFault("replace_state")
        ready(job) ?: job.state
    }

    fun confirm(shown: LinkedHashMap<String, Any?>, cancel: AtomicBoolean = AtomicBoolean(false)): String = exclusive("confirm") { confirmNow(shown, cancel) }

    // Before posting, the job is saved as reconcile with commitSent true, so a crash after the
    // request resumes by reconciling instead of repeating pre-commit steps.
    private fun confirmNow(shown: LinkedHashMap<String, Any?>, cancel: AtomicBoolean): String {
        val job = job() ?: throw BackupFault("no_job")
        if (job.commitSent) throw BackupFault("commit_sent")
        if (job.state != "ready" || job.cancelPending || job.intentUnreadable) throw BackupFault("replace_state")
        if (!jsonEquals(job.shown, shown)) throw BackupFault("replace_changed")
        val identity = host.identity() ?: throw BackupFault("not_connected")
        // The writer, scope and observed state must be unchanged since the summary was shown.
        if (identity.writer != job.writer || identity.scope != job.base!!.scope || host.observed() != null) throw BackupFault("context_changed")
        val local = host.local(job.c)
        if (local.calendarPending > 0) return refuseLocal(job, "local_calendar_pending", null)
        local.horizon?.let { return refuseLocal(job, "local_source_after_boundary", it) }
        if (!paths.reserve(job.id).exists()) throw BackupFault("reserve_missing", true)
        host.headroom(job)
        job.confirmedAt = now(); job.local = local.obj(); job.state = "reconcile"; job.commitSent = true
        save(job); point("commit:before")
        return try {
            val raw = try {
                http(job.base!!, true).post(ReplaceWire.path(job.id, "/commit"), ReplaceWire.commit(job.base!!.head, shown["planSha"] as String), COMMIT_MS)
            } catch (e: HttpFault) {
                // A prepare-required answer rolls the job back to prepare and clears commitSent,
                // because the commit was not taken.
                if (e.status == 409 && e.code == "replacement_prepare_required") {
                    job.state = "prepare"; job.commitSent = false; save(job); return "prepare_required"
                }
                // Other 409 answers are settled by reading the server's current descriptor.
                if (e.status != 409) throw e
                apply(job, get(job) ?: throw BackupFault("replace_lost"))
                null
            }
            point("commit:answered")
            raw?.let { apply(job, ReplaceDescriptor.parse(it, job.id)) }
            advanceAfterCommit(job, cancel)
        } catch (e: Exception) { failure(job, e) ?: throw e }
    }

    // Only a committed job keeps advancing here; terminal jobs complete, and any other state is
    // returned as is.
    internal fun advanceAfterCommit(j: ReplaceJob, cancel: AtomicBoolean): String {
        if (j.state == "committed") return advance(j, cancel)
        if (j.state in ReplaceJob.TERMINAL) return complete(j)
        return j.state
    }

    companion object {
        /**
         * Timeouts passed to post; read as milliseconds, 3,600,000 is one hour and 60,000 is one
         * minute.
         */
        const val COMMIT_MS = 3_600_000
        const val HYDRATE_STEPS = 100_000
        const val PREPARE_MS = 3_600_000
        const val START_MS = 60_000
        const val VALIDATE_MS = 1_800_000
        /**
         * States past commit, in which cancel requests and pre-commit steps no longer apply.
         */
        val AFTER_COMMIT = setOf("committed", "hydrating", "verified", "activating")
        /**
         * States that a job with commitSent set is redirected away from, to reconcile.
         */
        val BEFORE_COMMIT = setOf("start", "upload", "validate", "prepare", "readying", "ready")
    }
}
