/*
 * Checks a backup source document by streaming it into a scratch archive while hashing it,
 * validating that archive with BackupValidator, then hashing the source again to catch changes.
 * check resets the cancel flag, prepares the scratch directory and writes the resulting summary,
 * whether success or fault code, to lastFile, which last reads back. Phase changes go through
 * activity and onChange. Digest and validation poll the shared cancel flag, and a
 * CancellationException propagates without recording a result.
 */
package app.ralrevel.preview

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

// Verifies a source by copying and validating it in a scratch directory, keeping the last result in
// last-check.json. The scratch directory is cleared before and after every check.
class BackupChecker(
    private val root: File,
    private val openDb: (File) -> IndexDb,
    private val contract: () -> WireContract,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Holds the current phase name during a check and returns to null when check ends; volatile so
    // other threads reading it see each update.
    @Volatile var activity: String? = null
        private set
    var onChange: (() -> Unit)? = null
    // check clears this at its start, so a cancel requested before check begins has no effect.
    private val cancel = AtomicBoolean(false)
    fun requestCancel() { cancel.set(true) }
    val lastFile: File get() = File(root, "last-check.json")

    @Suppress("UNCHECKED_CAST")
    fun last(): LinkedHashMap<String, Any?>? =
        runCatching { BackupFiles.read(lastFile) }.getOrNull() as LinkedHashMap<String, Any?>?

    fun check(doc: DocumentPort, uri: String): LinkedHashMap<String, Any?> {
        cancel.set(false)
        val work = File(root, "check").apply { deleteRecursively(); mkdirs() }
        // A failed name lookup leaves name null and the check still continues.
        val name = runCatching { doc.name(uri) }.getOrNull()
        return try {
            verify(doc, uri, work, name).also { BackupFiles.write(lastFile, backupJsonText(it)) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: BackupFault) {
            // The fault's own code is recorded with zero bytes and no hash.
            summary(name, false, error.code, 0, null, null)
                .also { BackupFiles.write(lastFile, backupJsonText(it)) }
        } catch (error: IOException) {
            summary(name, false, "source_unreadable", 0, null, null)
                .also { BackupFiles.write(lastFile, backupJsonText(it)) }
        } catch (error: SecurityException) {
            summary(name, false, "source_unreadable", 0, null, null)
                .also { BackupFiles.write(lastFile, backupJsonText(it)) }
        } finally {
            // Runs on every outcome, including cancellation and rethrown errors.
            work.deleteRecursively()
            status(null)
        }
    }

    private fun verify(doc: DocumentPort, uri: String, work: File, name: String?): LinkedHashMap<String, Any?> {
        status("check:copy")
        val size = doc.size(uri)
        // An unknown size (null) skips both checks; the digest limit still bounds the copy.
        if (size != null && size > RestoreEngine.ARCHIVE_LIMIT) throw BackupFault("check_too_large")
        if (size != null && root.usableSpace < size + 67108864L) throw BackupFault("check_space")
        val archive = File(work, "archive.zip")
        val copied = doc.read(uri).use { input ->
            archive.outputStream().use { out ->
                digest(
                    input, cancelled = { cancel.get() },
                    out = out, limit = RestoreEngine.ARCHIVE_LIMIT,
                ).also { out.fd.sync() }
            }
        }
        status("check:validate")
        val validation = BackupValidator.validate(
            archive, File(work, "index"), openDb, contract(),
            cancelled = { cancel.get() },
        )
        status("check:source")
        // The source is hashed again to detect changes made while the copy was being validated.
        val latest = doc.read(uri).use {
            digest(it, cancelled = { cancel.get() }, limit = RestoreEngine.ARCHIVE_LIMIT)
        }
        // copied and latest are compared whole, byte count and hash together, so any difference
        // reports source_changed while still keeping the validation details.
        return if (latest != copied) summary(
            name, false, "source_changed", copied.first, copied.second, validation
        ) else summary(
            name, validation.ok, validation.code, copied.first, copied.second, validation
        )
    }

    private fun summary(
        name: String?, ok: Boolean, code: String?, bytes: Long,
        sha256: String?, validation: BackupValidation?,
    ): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put("name", name)
        put("checkedAt", Instant.ofEpochMilli(now()).toString())
        put("ok", ok)
        put("code", code)
        // bytes and unpacked are stored as plain strings, while version, entries and objects are
        // wrapped in JNum.
        put("bytes", bytes.toString())
        put("sha256", sha256)
        put("version", JNum((validation?.version ?: 0).toString()))
        put("h", validation?.h)
        put("capturedAt", validation?.capturedAt)
        put("snapshot", validation?.snapshot)
        put("entries", JNum((validation?.entries ?: 0L).toString()))
        put("unpacked", (validation?.unpacked ?: 0L).toString())
        put("objects", JNum((validation?.objects ?: 0L).toString()))
        put("families", validation?.families)
        put("preparations", validation?.preparations)
    }

    private fun status(value: String?) {
        activity = value
        onChange?.invoke()
    }
}
