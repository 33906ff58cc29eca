package app.ralrevel.preview

import java.io.File

/** Reserves disk space for a replacement, inheriting old files by link where possible. */
class ReplaceReserve(
    private val paths: ReplacePaths,
    private val port: SpacePort,
    private val oldFiles: File,
    private val newFiles: File,
    /** Visits every old file. */
    private val files: (each: (SpaceFile) -> Unit) -> Unit,
) {
    /** Links inheritable old files, then reserves the needed space. Returns the headroom and the
     *  shortfall when the needed space does not fit. */
    @Throws(BackupFault::class)
    fun reserve(j: ReplaceJob, replica: LinkedHashMap<String, Any?>): ReplaceSpace {
        // Both sizes arrive as decimal strings. A missing or malformed size is a protocol error,
        // raised before any file is touched.
        val db = (replica["estimatedBytes"] as? String)?.toLongOrNull() ?: throw BackupFault("protocol_error")
        val replicaFiles = (replica["fileBytes"] as? String)?.toLongOrNull() ?: throw BackupFault("protocol_error")
        newFiles.mkdirs()
        var inheritedFiles = 0L
        var inherited = 0L
        files { f ->
            val o = File(oldFiles, "${f.id}.bin")
            val n = File(newFiles, "${f.id}.bin")
            // Inherits only an old file whose length matches the expected bytes. An existing new
            // file counts only if it is already the same file.
            if (o.isFile && o.length() == f.bytes && (if (n.exists()) port.same(o, n) else port.link(o, n))) {
                inheritedFiles += 1
                inherited += f.bytes
            }
        }
        val download = ReplaceBudget.download(replicaFiles, inherited)
        val needed = ReplaceBudget.needed(db, download)
        val reservation = paths.reserve(j.id)
        val length = port.length(reservation)
        // The existing reservation counts as available because it is reused or replaced. For
        // example, 100 usable plus 40 reserved makes 140, which covers a need of 130.
        val have = port.usable(paths.root) + length
        if (have < needed) {
            reservation.delete()
            return ReplaceSpace(false, needed, inheritedFiles, inherited, download, 0, needed - have)
        }
        reservation.parentFile?.mkdirs()
        if (length != needed) {
            reservation.delete()
            val allocated = port.allocate(reservation, needed)
            if (!allocated) {
                reservation.delete()
                val after = port.usable(paths.root)
                // The shortfall is at least 1, so a failed allocation never reports zero
                // shortfall.
                return ReplaceSpace(false, needed, inheritedFiles, inherited, download, 0, maxOf(1L, needed - after))
            }
        }
        return ReplaceSpace(true, needed, inheritedFiles, inherited, download, needed, 0)
    }

    fun ensure(j: ReplaceJob, w: ReplicaWork) {
        ensure(j.id, w)
    }

    fun ensure(id: String, w: ReplicaWork) {
        val reservation = paths.reserve(id)
        val length = port.length(reservation)
        if (length <= 0) return
        // Gives back only what free space lacks for the work, never more than the reservation. For
        // example, length 50, need 30 and usable 10 remove 20, shrinking the reservation to 30.
        val remove = minOf(length, maxOf(0L, need(w) - port.usable(paths.root)))
        if (remove > 0) port.shrink(reservation, length - remove)
    }

    // The work's bytes plus 16 MiB of headroom.
    private fun need(w: ReplicaWork): Long = Math.addExact(w.bytes, 16_777_216L)

    fun shortfall(w: ReplicaWork): Long =
        maxOf(0L, need(w) - port.usable(paths.root))

    fun drop(j: ReplaceJob) {
        paths.reserve(j.id).delete()
        // Delete only the new files that are still the same file as an old one.
        if (newFiles.isDirectory) {
            newFiles.listFiles()?.forEach { if (it.name.endsWith(".bin")) { val o = File(oldFiles, it.name); if (o.isFile && port.same(o, it)) it.delete() } }
        }
        // The directory is removed only once it is empty.
        if (newFiles.isDirectory) newFiles.list()?.let { if (it.isEmpty()) newFiles.delete() }
    }
}
