package app.ralrevel.preview

import java.io.File
import java.io.IOException
import java.time.Instant

// Tells whether the cancel intent on disk belongs to this restore, another one, or cannot be read.
internal fun RestoreEngine.intentOf(j: RestoreJob): String {
    if (!paths.cancel.exists()) return "none"
    val id = try {
        if (paths.cancel.isFile) jObj(parseJson(paths.cancel.readBytes()))?.get("id") as? String else null
    } catch (e: Exception) {
        null
    }
    if (id == null || !BackupFormat.isUuid(id)) return "unreadable"
    return if (id == j.id) "this" else "other"
}

internal fun RestoreEngine.intended(j: RestoreJob): Boolean = intentOf(j) == "this"

internal fun RestoreEngine.writeIntent(j: RestoreJob) = synchronized(lock) {
    // An unreadable intent is set aside before it is replaced, so it is not lost.
    if (intentOf(j) == "unreadable") setAside(paths.cancel, "cancel")
    BackupFiles.write(paths.cancel, backupJsonText(linkedMapOf(
        "id" to j.id, "at" to Instant.ofEpochMilli(now()).toString(),
    )))
}

// Moves a record out of the way under a free name, e.g. "cancel.unreadable-<stamp>-1.json".
internal fun RestoreEngine.setAside(file: File, prefix: String) {
    val stamp = now()
    var candidate = File(paths.root, "$prefix.unreadable-$stamp.json")
    var attempt = 0
    while (candidate.exists()) {
        attempt += 1
        candidate = File(paths.root, "$prefix.unreadable-$stamp-$attempt.json")
    }
    if (!file.renameTo(candidate)) throw IOException("set_aside")
}

/** Which local restore records exist: `journal`, `record` (an operation record without a journal) or `none`. */
internal fun RestoreEngine.existing(): String = when {
    paths.job.exists() -> "journal"
    paths.operation.exists() || paths.identity.exists() -> "record"
    else -> "none"
}

// A journal whose operation record is missing gets it written again, so recovery can find it.
internal fun RestoreEngine.ensureRecords(j: RestoreJob) {
    if (!paths.operation.exists()) BackupFiles.write(paths.operation, backupJsonText(j.record()))
}

/** A journal, or a record of one, blocks leaving restore mode; an unreadable journal throws. */
fun active(engine: RestoreEngine): Boolean = engine.job() != null || engine.existing() != "none"

fun access(engine: RestoreEngine, local: String?, finished: Boolean): RestoreAccess {
    val existing = engine.existing()
    val startNew = existing == "none" && local == null
    return RestoreAccess(existing, startNew, existing != "none" || startNew || finished)
}

/** The confirmed restore a running action would cancel, or null before any start was sent. */
internal fun cancelTarget(engine: RestoreEngine): RestoreTarget? =
    engine.job()?.takeIf { it.startSent }?.target

/** Records the durable cancel intent for [target]; the running action sees it and cancels on the server. */
internal fun requestCancel(engine: RestoreEngine, target: RestoreTarget): String = synchronized(engine.lock) {
    val j = engine.job()?.takeIf { it.id == target.id } ?: return "cancel:none"
    engine.writeIntent(j)
    "cancel:recorded"
}

/** Rebuilds a lost journal from its operation record (or a legacy identity record), then observes the server. */
internal fun recover(engine: RestoreEngine): String {
    synchronized(engine.lock) {
        if (engine.job() == null) {
            val legacy = !engine.paths.operation.exists()
            val file = if (legacy) engine.paths.identity else engine.paths.operation
            if (!file.exists()) return "none"
            val o = try {
                jObj(parseJson(file.readBytes()))
            } catch (_: Exception) {
                null
            } ?: throw BackupFault("restore_identity_unreadable")
            engine.save(RestoreJob.recovered(o, legacy))
        }
    }
    return engine.check()
}
