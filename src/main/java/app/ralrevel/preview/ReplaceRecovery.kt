/*
 * Drives a replacement job through its server lifecycle, mostly as extension functions on
 * ReplaceEngine. They fetch the remote descriptor and reconcile it into local job state, cancel
 * through a saved cancel intent followed by a DELETE, record the final outcome, and rebuild a job
 * record from the host's barrier. The public entry points wrap their work in exclusive(...). Job
 * changes are persisted with save after each transition, and file work on the job, operation and
 * cancel records in writeIntent, complete and recoverNow happens under synchronized(lock). Errors
 * become "failed:<code>" strings through failure and fail, which also set a resumable flag.
 */
package app.ralrevel.preview

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Failure codes that leave a failed job resumable; most are what classify returns for 401,
 * 5xx/429/408, IOException and a 404 replacement_missing.
 */
private val RESUMABLE = setOf(
    "unauthorized", "server_error", "network_error", "disk_error",
    "replace_busy", "replace_missing",
)

// Tells whether the cancel intent on disk belongs to this job, another job, or cannot be read.
internal fun ReplaceEngine.intentOf(j: ReplaceJob): String {
    // A path that exists but is not a regular file yields a null value below and so counts as
    // unreadable.
    if (!paths.cancel.exists()) return "none"
    val value = try {
        if (paths.cancel.isFile) jObj(parseJson(paths.cancel.readBytes())) else null
    } catch (e: Exception) {
        null
    }
    val id = value?.get("id") as? String
    // A record needs a UUID id and a present "c" field to be judged at all.
    if (value == null || id == null || !BackupFormat.isUuid(id) || value["c"] == null) return "unreadable"
    return when {
        id != j.id -> "other"
        // Same id but different coverage is treated as unreadable, not as another job's intent.
        j.c.same(value["c"]) -> "this"
        else -> "unreadable"
    }
}

internal fun ReplaceEngine.writeIntent(j: ReplaceJob) = synchronized(lock) {
    // An unreadable intent is copied aside before being overwritten so its bytes are kept; one
    // that is not a regular file cannot be copied, so the write is refused. An intent for another
    // job is overwritten without a copy.
    if (intentOf(j) == "unreadable") {
        if (!paths.cancel.isFile) throw BackupFault("cancel_intent_unreadable")
        BackupFiles.write(aside("cancel"), paths.cancel.readBytes())
    }
    point("intent:kept")
    BackupFiles.write(paths.cancel, backupJsonText(linkedMapOf(
        "id" to j.id, "c" to j.c.obj(), "at" to Instant.ofEpochMilli(now()).toString(),
    )))
}

// Picks a free file name to set an unreadable record aside under.
internal fun ReplaceEngine.aside(prefix: String): File {
    // Only picks the name and creates nothing; the caller writes or moves into it. Example: prefix
    // "cancel" at stamp 1000 tries cancel.unreadable-1000.json, then
    // cancel.unreadable-1000-1.json, and so on.
    val stamp = now()
    var candidate = File(paths.root, "$prefix.unreadable-$stamp.json")
    var attempt = 0
    while (candidate.exists()) {
        attempt += 1
        candidate = File(paths.root, "$prefix.unreadable-$stamp-$attempt.json")
    }
    return candidate
}

internal fun ReplaceEngine.get(j: ReplaceJob): ReplaceDescriptor? = try {
    // Uses the job's stored base when it has one, otherwise a base built from the current identity
    // and barrier.
    ReplaceDescriptor.parse(http(j.base ?: bound(j), false).get(ReplaceWire.path(j.id)), j.id)
} catch (error: HttpFault) {
    when {
        // A missing replacement is an expected null only until the server has acknowledged the
        // start; after that it means the record was lost.
        error.status == 404 && error.code == "replacement_missing" ->
            if (j.startAcknowledged) throw BackupFault("replace_lost") else null
        else -> throw error
    }
}

internal fun ReplaceEngine.bound(j: ReplaceJob): ReplaceBase {
    val identity = host.identity() ?: throw BackupFault("not_connected")
    val barrier = host.barrier() ?: throw BackupFault("replace_barrier_missing")
    // The barrier must come from the same origin and mode as the connected identity, so requests
    // never go to a different account context.
    if (barrier.origin != identity.origin || barrier.mode != identity.mode) {
        throw DispatchContextChanged("identity")
    }
    return identity.base("0", j.generation, 0L, null).copy(writer = j.writer)
}

internal fun ReplaceEngine.apply(j: ReplaceJob, d: ReplaceDescriptor) {
    if (d.id != j.id) throw BackupFault("protocol_error")
    // Tombstone descriptors skip every field comparison and only update status, counters and
    // summary.
    if (!d.tombstone) {
        val identity = host.identity()
        if (
            d.bytes != j.bytes || d.sha != j.sha || d.writer != j.writer ||
            d.coverage != j.c ||
            (identity != null && d.installation != identity.installation)
        ) throw BackupFault("replace_record_mismatch")
        if (j.newWriter != null && d.newWriter != j.newWriter) throw BackupFault("replace_record_mismatch")
        j.base?.let { base ->
            if (d.baseHead?.toString() != base.head) throw BackupFault("replace_record_mismatch")
        }
        j.backup?.let { backup ->
            if (d.backup?.get("snapshot") != backup.snapshot || d.backup?.get("manifestSha") != backup.manifestSha) {
                throw BackupFault("replace_record_mismatch")
            }
        }
        // && binds tighter than ||, so the backward check applies only while uploading. Example:
        // local received 500, remote 400 and "uploading" is a protocol error; the same numbers
        // with "uploaded" are accepted and lower received to 400.
        if (d.received > j.bytes || d.received < j.received && d.status == "uploading") {
            throw BackupFault("protocol_error")
        }
        j.received = d.received
        // Server chunk sizes outside 1 byte to 1 MiB are ignored and the previous chunk size
        // stays.
        d.chunkBytes?.takeIf { it in 1L..1_048_576L }?.let { j.chunkBytes = it }
    }
    j.serverStatus = d.status; j.requests += 1; d.summary?.let { j.summary = it }
    when (d.status) {
        "rejected" -> {
            j.state = "rejected"
            j.error = (d.error ?: "rejected").take(128)
            // Keeps the earlier refusal when the summary has no refusal object.
            j.refusal = jObj(j.summary?.get("refusal")) ?: j.refusal
        }
        "cancelled" -> {
            j.state = "cancelled"
            j.error = null
        }
        "committed" -> {
            val result = d.result ?: throw BackupFault("protocol_error")
            // The base head is compared only when the job has a base. The generation must rise
            // strictly past the job's; a missing generation counts as -1 and always fails.
            if (result["archiveSha256"] != j.sha || jObj(result["base"])?.get("head") != j.base?.head && j.base != null ||
                !j.c.same(result["coverageStart"]) || result["newWriter"] != d.newWriter ||
                (d.generation ?: -1L) <= j.generation
            ) throw BackupFault("replace_record_mismatch")
            if (j.newWriter == null) j.newWriter = d.newWriter
            j.result = result
            j.state = "committed"; j.error = null; j.phase = null
        }
        "validated", "uploaded", "uploading", "prepared" ->
            if (j.commitSent) j.state = "reconcile" else j.state = when (d.status) {
                "validated" -> "prepare"
                "uploaded" -> "validate"
                "uploading" -> "upload"
                else -> if (j.state in setOf("ready")) j.state else "readying"
            }
        else -> throw BackupFault("protocol_error")
    }
    // The committed state is saved before adoption, so it persists even if adoption throws.
    save(j); if (d.status == "committed") adoptFrom(j, d)
}

internal fun ReplaceEngine.adoptFrom(j: ReplaceJob, d: ReplaceDescriptor) {
    val barrier = host.barrier() ?: throw BackupFault("replace_barrier_missing")
    // Adopts only while the barrier is in the operation phase, or is committed and the host
    // identity still uses the job's old writer; otherwise returns without doing anything.
    if (
        barrier.phase != "operation" &&
        (barrier.phase != "committed" || host.identity()?.writer != j.writer)
    ) return
    host.adopt(j.id, j.writer, d.newWriter ?: throw BackupFault("protocol_error"), d)
}

internal fun ReplaceEngine.classify(e: Exception): String = when (e) {
    is HttpFault -> when {
        // device_revoked is checked before the 401 rule, so a revoked device is never reported as
        // merely unauthorized. Example: any 503 becomes "server_error".
        e.code == "device_revoked" -> "device_revoked"
        e.status == 401 -> "unauthorized"
        e.status >= 500 || e.status == 429 || e.status == 408 -> "server_error"
        e.status == 404 && e.code == "replacement_missing" -> "replace_missing"
        else -> e.code
    }
    is DispatchContextChanged -> "context_changed:${e.reason}"
    is ReplacementHold -> "hold:${e.reason}"
    is BackupFault -> e.code
    is IOException -> "disk_error"
    else -> "local_error"
}

internal fun ReplaceEngine.failure(j: ReplaceJob, e: Exception): String? = when (e) {
    is DispatchContextChanged, is HttpFault, is BackupFault, is IOException, is ReplacementHold -> {
        val code = classify(e)
        // A BackupFault may mark itself resumable even when its code is not in RESUMABLE.
        fail(j, code, (e as? BackupFault)?.resumable == true || code in RESUMABLE ||
            code.startsWith("hold:writer_observed"))
    }
    else -> null
}

internal fun ReplaceEngine.fail(j: ReplaceJob, code: String, resumable: Boolean): String {
    // The phase is recorded only on the first failure, so a repeated failure does not store
    // "failed" as the phase to resume from.
    if (j.state != "failed") {
        // After commit was sent, a failure during commit or reconcile resumes as reconcile.
        j.phase = if (j.commitSent) when (j.state) { "reconcile", "commit" -> "reconcile"; else -> j.state } else j.state
    }
    j.state = "failed"; j.error = code
    j.resumable = resumable
    // A failed save is swallowed so the caller still gets the failure string.
    try {
        save(j)
    } catch (e: Exception) {
    }
    return "failed:$code"
}

fun ReplaceEngine.check(cancel: AtomicBoolean = AtomicBoolean(false)): String = exclusive("check") {
    val j = job() ?: return@exclusive recoverNow()
    if (j.state == "failed") {
        // Retrying a failed job restores its saved phase, or reconcile if none, and clears the
        // error before observing the server again.
        j.state = j.phase ?: "reconcile"; j.phase = null; j.error = null; j.resumable = false
    }
    try {
        observe(j); advanceAfterCommit(j, cancel)
    } catch (error: Exception) {
        failure(j, error) ?: throw error
    }
}

internal fun ReplaceEngine.observe(j: ReplaceJob) {
    status("check")
    val remote = get(j)
    if (remote == null) {
        if (j.commitSent && j.startAcknowledged) throw BackupFault("replace_lost")
        // A job with neither a backup nor a base cannot restart, so it becomes recovered;
        // otherwise it goes back to start.
        j.state = if (j.backup == null || j.base == null) "recovered" else "start"; save(j); return
    }
    // Any descriptor proves the server received the start.
    j.startAcknowledged = true
    // A job without a base, such as one rebuilt from the barrier, is only checked for identity
    // while the remote is still in progress, not fully applied.
    if (j.base == null && remote.status !in setOf("committed", "cancelled", "rejected")) {
        if (remote.tombstone || remote.sha != j.sha || remote.writer != j.writer || remote.coverage != j.c) {
            throw BackupFault("replace_record_mismatch")
        }
        j.serverStatus = remote.status; j.requests += 1; j.state = "recovered"; save(j); return
    }
    apply(j, remote)
}

fun ReplaceEngine.cancel(): String = exclusive("cancel") {
    val j = job() ?: return@exclusive recoverNow()
    cancelNow(j)
}

internal fun ReplaceEngine.cancelNow(j: ReplaceJob): String {
    val barrier = host.barrier()
    // A job already terminal by its effective state is finalised instead of cancelled again.
    if (j.effective in ReplaceJob.TERMINAL) { j.state = j.effective; j.phase = null; return complete(j) }
    if (j.state !in ReplaceEngine.AFTER_COMMIT &&
        (!j.commitSent || j.effective == "recovered")
    ) {
        // In the prepare phase, or with no barrier and no start sent, nothing exists on the
        // server, so the cancel is purely local.
        if (barrier?.phase == "prepare" || barrier == null && !j.startSent) {
            j.state = "cancelled"; j.error = null; save(j); return complete(j, local = true)
        }
        val outcome = tombstone(j)
        return if (j.state in ReplaceJob.RELEASING) complete(j) else outcome
    }
    // Once commit has been sent the job is left unchanged.
    return "cancel:after_commit_sent"
}

internal fun ReplaceEngine.tombstone(j: ReplaceJob): String {
    status("cancel")
    // The intent is written and read back before any DELETE, so an interrupted cancel leaves a
    // durable record of it.
    if (intentOf(j) != "this") {
        try { writeIntent(j) } catch (error: CancellationException) { throw error } catch (error: Exception) {
            return "cancel:not_saved:${classify(error)}"
        }
        if (intentOf(j) != "this") return "cancel:not_saved:intent_unreadable"
    }
    // cancelPending is saved before the request so a crash mid-request is visible on restart.
    j.cancelPending = true; save(j)
    val d = try {
        ReplaceDescriptor.parse(http(j.base ?: bound(j), false).delete(ReplaceWire.path(j.id)), j.id)
    } catch (error: HttpFault) {
        if (error.status == 409 && error.code == "replacement_committed") {
            // The server already committed: the pending cancel and this job's intent are cleared,
            // and the job continues down the committed path.
            j.cancelPending = false; save(j); if (intentOf(j) == "this") paths.cancel.delete()
            return try {
                observe(j); "cancel_too_late:${advanceAfterCommit(j, AtomicBoolean(false))}"
            } catch (e: Exception) {
                failure(j, e) ?: "failed:result_unknown"
            }
        }
        // Other failures keep cancelPending set, so the cancel can be retried.
        return "cancel:pending:${error.code}"
    } catch (error: Exception) {
        return "cancel:pending:${classify(error)}"
    }
    // A successful DELETE must report cancelled or rejected; anything else leaves the cancel
    // pending.
    if (d.status !in setOf("cancelled", "rejected")) return "cancel:pending:protocol_error"
    j.cancelPending = false; j.serverStatus = d.status; j.state = d.status; j.phase = null
    if (d.status == "rejected") j.error = (d.error ?: "rejected").take(128)
    save(j)
    return d.status
}

internal fun ReplaceEngine.complete(j: ReplaceJob, local: Boolean = false): String {
    if (j.state == "active") return "active"
    // Only releasing states are finalised; any other state is returned as is.
    if (j.state !in ReplaceJob.RELEASING) return j.state
    try {
        // Steps run in order: the last-outcome record, unreserve, deletion of job, operation and
        // intent records, staging cleanup, then barrier release. Any IOException on the way turns
        // into a resumable local_write_error.
        BackupFiles.write(paths.last, backupJsonText(linkedMapOf(
            "outcome" to j.state, "error" to j.error, "refusal" to j.refusal, "id" to j.id,
            "c" to j.c.obj(), "name" to j.name, "sha256" to j.sha,
            "bytes" to j.bytes.toString(), "at" to Instant.ofEpochMilli(now()).toString(),
            "local" to local,
        )))
        host.unreserve(j)
        synchronized(lock) {
            listOf(paths.job, paths.operation, paths.operationCopy).forEach {
                if (it.exists() && !it.delete()) throw IOException("record_delete")
            }
            when (intentOf(j)) {
                "this" -> paths.cancel.delete()
                "unreadable" -> Files.move(paths.cancel.toPath(), aside("cancel").toPath())
            }
        }
        paths.dropStaging(j.id); point("complete:records")
        val barrier = host.barrier(); if (barrier?.id == j.id) host.release(j.id, if (local) "local_prepare" else j.state)
    } catch (error: IOException) {
        return fail(j, "local_write_error", true)
    }
    host.changed(); onChange?.invoke()
    // Example results: "cancelled", or "rejected:too_large" when an error is set.
    return "${j.state}${j.error?.let { ":$it" }.orEmpty()}"
}

fun ReplaceEngine.finish(): String = exclusive("finish") {
    val j = job() ?: return@exclusive recoverNow()
    if (j.effective !in ReplaceJob.TERMINAL) return@exclusive j.state
    j.state = j.effective; j.phase = null; complete(j)
}

fun ReplaceEngine.recover(): String = exclusive("recover") {
    recoverNow()
}

internal fun ReplaceEngine.recoverNow(): String {
    // Without a barrier, leftover records cannot be trusted, so "none" comes back only when there
    // are none.
    val barrier = host.barrier() ?: return if (paths.records() == "none") "none" else "replace_records_unproven"
    synchronized(lock) {
        // Unreadable operation records are tolerated; readable ones must match the barrier.
        listOf(paths.operation, paths.operationCopy).forEach { p ->
            if (!p.exists()) return@forEach
            val v = try {
                jObj(parseJson(p.readBytes()))
            } catch (e: Exception) {
                null
            }
            // Readable operation records must match the barrier's id, coverage and writer, plus
            // newWriter when the barrier has one; unreadable ones are skipped.
            if (v == null || v["id"] == barrier.id && barrier.c.same(v["c"]) && v["writer"] == barrier.writer &&
                (barrier.newWriter == null || v["newWriter"] == barrier.newWriter)
            ) return@forEach
            return "failed:replace_record_mismatch"
        }
        val existing = paths.job.takeIf { it.exists() }?.let {
            try {
                ReplaceJob.of(BackupFiles.read(it)!!)
            } catch (e: Exception) {
                null
            }
        }
        if (existing != null) {
            // A readable job that matches the barrier is kept and its state returned.
            if (existing.id == barrier.id && existing.c == barrier.c && existing.writer == barrier.writer) {
                return existing.state
            }
            return "failed:replace_record_mismatch"
        }
        // An unreadable job file is moved aside before a fresh job is built from the barrier.
        if (paths.job.exists()) Files.move(paths.job.toPath(), aside("job").toPath())
        save(ReplaceJob.fromBarrier(barrier, now())); return "recovered"
    }
}

fun ReplaceEngine.cancelRecoveredPrepare(): String = exclusive("cancel") {
    val barrier = host.barrier() ?: return@exclusive "none"
    if (barrier.phase != "prepare") throw BackupFault("replace_phase")
    // Falls back to a job built from the barrier when no job record can be loaded.
    val j = job() ?: ReplaceJob.fromBarrier(barrier, now())
    j.state = "cancelled"
    save(j); complete(j, local = true)
}

internal fun ReplaceEngine.hydrate(j: ReplaceJob): String? {
    val barrier = host.barrier() ?: throw BackupFault("replace_barrier_missing")
    host.headroom(j)
    // While the barrier is still in operation, or no result is stored, the remote must be
    // committed and is applied first; the function then returns null without hydrating.
    if (barrier.phase == "operation" || j.result == null) {
        val remote = get(j) ?: throw BackupFault("replace_lost")
        if (remote.status != "committed") throw BackupFault("replace_not_committed")
        apply(j, remote); return null
    }
    if (barrier.phase !in setOf("committed", "activating")) throw BackupFault("replace_phase")
    // Only the first entry from committed resets the shortfall; later calls keep the state as
    // hydrating.
    if (j.state == "committed") { j.state = "hydrating"; j.shortfall = 0; save(j) }
    status("hydrate")
    val hydration = host.hydrate(j) { status(it) }
    when (hydration.state) {
        "verified" -> { j.verified = hydration.facts; j.state = "verified"; save(j); return null }
        "space" -> {
            // Stores the missing byte count so the caller can report how much space is needed, for
            // example "hydrating:space:4096".
            j.shortfall = hydration.shortfall; j.error = "hydrating:space"; save(j)
            return "hydrating:space:${hydration.shortfall}"
        }
        "failed" -> return fail(j, hydration.code ?: "hydrate_failed", true)
    }
    // An unrecognised hydration state is treated like no outcome and returns null.
    return null
}

internal fun ReplaceEngine.activate(j: ReplaceJob) {
    // The barrier moves to activating before the local job does, so a crash between the two leaves
    // the barrier ahead.
    status("activate"); host.point(j); host.advance(j.id) { it.copy(phase = "activating") }
    j.state = "activating"; save(j)
}
