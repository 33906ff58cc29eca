/*
 * Activates a committed replacement and restores a lost replica pointer, both under the instance
 * lock. activateIfDue reads the barrier from g.link and requires it to name the current database
 * and files. It then checks the replica in g.store and builds a receipt from the replica pointer
 * and the matching job record. Next it writes the last record, deletes the job files, drops
 * staging and activates the replacement. recoverPointer acts only when no barrier is open and the
 * strict activation and its checks hold, then rewrites the pointer file.
 */
package app.ralrevel.preview

import java.time.Instant

/**
 * Activates a committed replacement once the replica matches the barrier and passes its
 * checks, and restores a missing replica pointer from the activation record.
 */
class ReplaceActivation(
    private val g: PreviewGraph,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val headroom: (String) -> Unit = {},
) {
    // Volatile so readers outside the lock see the latest value; only activateIfDue writes it.
    @Volatile var problem: String? = null
        private set

    // Returns null when nothing is due, a problem code when a check or record deletion fails, and
    // active on success; shares the instance lock with recoverPointer.
    @Synchronized
    fun activateIfDue(): String? {
        val barrier = g.link.replacement()
        if (barrier == null) { problem = null; return null }
        // Phases other than committed or activating return null and leave problem unchanged.
        if (barrier.phase !in setOf("committed", "activating")) return null
        // A null newDb never counts as active, even if the graph's database name is null.
        val active = barrier.newDb != null && barrier.newDb == g.databaseName &&
            barrier.newFiles == g.filesName
        if (!active) return null
        // Quick database proof before anything is written.
        val quick = quick(g.store, barrier)
        if (quick != null) { problem = quick; return quick }
        // The job record is used only if it reads, parses and carries the barrier's id; otherwise
        // the counts become -1 and verified becomes null.
        val operation = runCatching { BackupFiles.read(g.replacePaths.job)?.let { ReplaceJob.of(it) } }
            .getOrNull()?.takeIf { it.id == barrier.id }
        val done = operation?.local
        val record = runCatching {
            ReplicaPointers.read(ReplicaPointers.file(g.context.noBackupFilesDir))
        }.getOrNull()
        // Generation from the replica pointer, else the job's result, else the barrier's next.
        val generation = record?.generation
            ?: (operation?.result?.get("generation") as? String)?.toLongOrNull() ?: barrier.generation + 1
        // Unsent and draft counts come from the job's local record; -1 when unknown.
        val receipt = ReplaceReceipt(
            barrier.id, generation, barrier.c,
            Instant.ofEpochMilli(now()).toString(),
            barrier.newDb, barrier.newFiles, barrier.oldDb,
            (done?.get("unsent") as? String)?.toLongOrNull() ?: -1,
            (done?.get("drafts") as? String)?.toLongOrNull() ?: -1,
        )
        val paths = g.replacePaths
        // Headroom first, then the receipt, record deletion and activation.
        headroom(barrier.id)
        val tombstone = receipt.obj()
        tombstone["outcome"] = "active"
        tombstone["verified"] = operation?.verified
        // The last record is written before any job file is deleted.
        BackupFiles.write(paths.last, backupJsonText(tombstone))
        for (file in listOf(paths.job, paths.operation, paths.operationCopy, paths.cancel))
            // A file that exists but cannot be deleted returns record_delete with the last record
            // already written, staging kept and the link unchanged.
            if (file.exists() && !file.delete()) { problem = "record_delete"; return problem }
        paths.dropStaging(barrier.id)
        // Passes the pointer's seq, or null when the pointer could not be read.
        g.link.activateReplacement(barrier.id, g.databaseName, receipt, record?.seq)
        problem = null
        g.admissionChanged()
        return "active"
    }

    // Every path returns a code; the pointer file is rewritten only when no barrier is open, the
    // activation has a nonzero seq and matches the current database and files, and its checks
    // return null.
    @Synchronized
    fun recoverPointer(): String {
        if (g.link.replacement() != null) return "replace_active"
        if (g.link.returnBarrier() != null) return "return_active"
        val active = g.link.activationStrict()
        if (active.seq == 0L) return "receipt_missing"
        if (active.db != g.databaseName || active.files != g.filesName) return "replica_mismatch"
        // Return activations use their own checks; any other kind needs a strict receipt whose id
        // and database match the activation.
        val ready = when (active.kind) {
            "return" -> ReturnActivationChecks.recover(g, active)
            else -> {
                val tombstone = g.link.receiptStrict() ?: return "receipt_missing"
                if (tombstone.id != active.id || tombstone.db != active.db) return "replica_mismatch"
                receiptCheck(g.store, tombstone)
            }
        }
        if (ready != null) return ready
        val file = ReplicaPointers.file(g.context.noBackupFilesDir)
        ReplicaPointers.write(file, ActivationOrder.of(active))
        // admissionChanged runs only when the refreshed hold reports no reason.
        g.hold.refresh(); if (g.hold.reason() == null) g.admissionChanged()
        return "pointer_restored"
    }

    /** Verifies a replacement receipt before a missing replica pointer is restored. */
    private fun receiptCheck(store: NativeStore, receipt: ReplaceReceipt): String? {
        return try {
            val lifecycle = ReplaceLifecycleView.of(store)
            // The scope text before the first colon counts only if it is a UUID; otherwise the
            // writer check is skipped.
            val scope = datasetScope(store).substringBefore(':').takeIf { BackupFormat.isUuid(it) }
            when {
                lifecycle.state != "ready" || lifecycle.released != 1 -> "replica_not_ready"
                // Counts files of each entity's current revision whose progress row is missing or
                // unverified.
                store.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0") != 0L -> "replica_files_missing"
                scope != null && scope != g.link.writer -> "replace_record_mismatch"
                else -> ReplaceSeeds.problem(store, receipt.c, null, false)
            }
        } catch (_: Exception) { "replica_unreadable" }
    }

    /** Verifies the replica database and its writer against the barrier before activation. */
    private fun quick(store: NativeStore, barrier: ReplaceBarrier): String? = try {
        val lifecycle = ReplaceLifecycleView.of(store)
        // Unlike receiptCheck, the writer must always equal the barrier's newWriter, and
        // ReplaceSeeds.problem gets no final false argument.
        when {
            lifecycle.state != "ready" || lifecycle.released != 1 -> "replica_not_ready"
            store.scalar("SELECT count(*) FROM file_object f CROSS JOIN entity e ON e.id=f.id AND e.rev=f.rev LEFT JOIN file_progress p ON p.id=f.id WHERE coalesce(p.verified,0)=0") != 0L -> "replica_files_missing"
            g.link.writer != barrier.newWriter -> "replace_record_mismatch"
            else -> ReplaceSeeds.problem(store, barrier.c, null)
        }
    } catch (_: Exception) { "replica_unreadable" }
}
