/*
 * Copies a validated backup from its staging partial file into a document target, checks it by
 * size and SHA-256, and records each step in the job journal. publish requires a "ready" job with
 * a known hash and an empty target, and it saves the "publishing" state before writing. It then
 * writes, reads the target back, and either completes or undoes. reconcile handles a job left in
 * "publishing" by reading the target again. complete and undo both end in forget, which clears the
 * target fields from the journal.
 */
package app.ralrevel.preview

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** Reads [input] to the end and returns its byte count and SHA-256 hex digest; the bytes are also copied to [out] if given. */
internal fun digest(
    input: InputStream,
    cancelled: () -> Boolean = { false },
    limit: Long = Long.MAX_VALUE,
    out: OutputStream? = null,
    code: String = "check_too_large",
): Pair<Long, String> {
    val md = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(65536)
    var total = 0L
    // Cancellation is checked before every read, so a cancelled stream throws instead of returning
    // a digest of partial data.
    while (!cancelled()) {
        val read = input.read(buffer)
        if (read < 0) return total to hexOf(md.digest())
        total += read
        // The limit is checked before hashing; with limit 100, reads totalling 101 bytes throw the
        // given code without reading further.
        if (total > limit) throw BackupFault(code)
        md.update(buffer, 0, read)
        out?.write(buffer, 0, read)
    }
    throw CancellationException("cancelled")
}

fun BackupEngine.publish(doc: DocumentPort, uri: String, action: AtomicBoolean = newAction()): String {
    adopt(action)
    val j = job() ?: throw BackupFault("no_job")
    if (j.state != "ready" || j.resultSha == null) throw BackupFault("publish_unvalidated")
    val size = doc.size(uri)
    if (size != null && size != 0L) throw BackupFault("target_not_empty")
    // When the size is unknown, reading a single byte is enough to tell whether the target already
    // has content.
    if (size == null) if (doc.read(uri).use { it.read() >= 0 }) throw BackupFault("target_not_empty")
    j.publishUri = uri
    j.publishName = doc.name(uri)
    // A failed persist counts as false, so forget will not try to release a grant that was never
    // taken.
    j.publishPersisted = runCatching { doc.persist(uri) }.getOrDefault(false)
    j.publishStarted = now()
    j.orphanName = null
    j.orphanUri = null
    j.error = null
    j.state = "publishing"
    // The journal is saved before any byte is written, so an interruption leaves a "publishing"
    // record for reconcile to find.
    save(j)
    status("publish")
    try {
        val write = doc.write(uri)
        // The target is closed before it is read back for confirmation.
        val (written, synced) = write.use { output ->
            val written = FileInputStream(partial(j)).use { input ->
                digest(input, action::get, out = output.out)
            }
            probe?.invoke("publish:written")
            output.out.flush()
            written to output.sync()
        }
        // The bytes streamed from the partial file must still match the validated size and hash
        // before the target itself is checked.
        if (written.first != j.resultBytes || written.second != j.resultSha) throw BackupFault("publish_unconfirmed")
        // Capping the read-back at resultBytes stops early if the target holds more than was
        // written.
        val confirmed = doc.read(uri).use { input ->
            digest(input, action::get, limit = j.resultBytes, code = "publish_unconfirmed")
        }
        if (confirmed.first != j.resultBytes || confirmed.second != j.resultSha) throw BackupFault("publish_unconfirmed")
        // A cancel that arrives after a successful confirmation still removes the target.
        if (action.get()) throw CancellationException("cancelled")
        complete(j, doc, synced)
        return "published"
    } catch (e: Exception) {
        // Any failure is treated as a cancellation once the action flag is set, even an I/O error
        // caused by the interruption.
        val cancelled = e is CancellationException || action.get()
        undo(j, doc, if (cancelled) "cancelled" else classify(e).first)
        return if (cancelled) "cancelled" else "failed"
    }
}

fun BackupEngine.reconcile(doc: DocumentPort, action: AtomicBoolean = newAction()): String {
    adopt(action)
    val j = job() ?: return "none"
    if (j.state != "publishing") return j.state
    // publish sets publishUri before saving the "publishing" state, so a job in that state has a
    // target.
    val uri = j.publishUri!!
    // A fault means the content did not match; any other failure means the target could not be read.
    val confirmed = try {
        doc.read(uri).use { input -> digest(input, action::get, limit = j.resultBytes, code = "publish_unconfirmed") }
    } catch (_: CancellationException) {
        undo(j, doc, "cancelled")
        return "cancelled"
    } catch (_: BackupFault) {
        null
    } catch (_: Exception) {
        if (action.get()) {
            undo(j, doc, "cancelled")
            return "cancelled"
        }
        // The unreadable target is left in place and recorded as an orphan, and the job goes back
        // to ready without being deleted.
        j.orphanName = j.publishName
        j.orphanUri = uri
        forget(j, doc)
        j.error = "publish:unconfirmed_access"
        j.state = "ready"
        save(j)
        return "unconfirmed"
    }
    if (action.get()) {
        undo(j, doc, "cancelled")
        return "cancelled"
    }
    if (confirmed == null || confirmed.first != j.resultBytes || confirmed.second != j.resultSha) {
        undo(j, doc, "publish_unconfirmed")
        return "ready"
    }
    // synced is false because this path never syncs the target.
    complete(j, doc, false)
    return "published"
}

private fun BackupEngine.forget(j: BackupJournal, doc: DocumentPort) {
    // Release errors are ignored; the fields below are cleared either way.
    if (j.publishPersisted) runCatching { doc.release(j.publishUri!!) }
    j.publishUri = null
    j.publishName = null
    j.publishPersisted = false
    j.publishStarted = 0L
}

private fun BackupEngine.undo(j: BackupJournal, doc: DocumentPort, code: String) {
    val uri = j.publishUri!!
    val name = j.publishName
    // A delete that throws counts as not deleted, so the target is kept as an orphan.
    val deleted = runCatching { doc.delete(uri) }.getOrDefault(false)
    if (!deleted) {
        j.orphanName = name
        j.orphanUri = uri
    }
    forget(j, doc)
    j.error = "publish:$code"
    j.state = "ready"
    save(j)
    status("publish_failed")
}

private fun BackupEngine.complete(j: BackupJournal, doc: DocumentPort, synced: Boolean) {
    // The linked map keeps key order in the JSON. bytes is written as a string, while the counts
    // are written as JNum.
    val marker = linkedMapOf<String, Any?>(
        "name" to j.publishName,
        "h" to j.h,
        "capturedAt" to j.capturedAt,
        "publishedAt" to Instant.ofEpochMilli(now()).toString(),
        "bytes" to j.resultBytes.toString(),
        "sha256" to j.resultSha,
        "entries" to JNum(j.count.toString()),
        "localPending" to JNum(j.localPending.toString()),
        "families" to j.families,
        "preparations" to j.preparations,
        "snapshot" to j.id,
        "requests" to JNum(j.requests.toString()),
        "synced" to synced,
        "releaseConfirmed" to j.releaseConfirmed,
        "manifestSha" to j.manifestSha,
        "owner" to j.context.owner,
        "installation" to j.context.installation,
        "scope" to j.context.scope,
    )
    // The marker is written first and job.json is deleted last, after the target fields and
    // staging are cleared.
    BackupFiles.write(lastFile, backupJsonText(marker))
    forget(j, doc)
    staging(j).deleteRecursively()
    File(root, "job.json").delete()
    status("published")
}

/**
 * This returns true when there is no job. A publishing job is refused and must go through
 * reconcile.
 */
fun BackupEngine.discard(): Boolean {
    val j = job() ?: return true
    return if (j.state == "publishing") false else cleanup(j)
}
