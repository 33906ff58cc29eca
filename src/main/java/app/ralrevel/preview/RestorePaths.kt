package app.ralrevel.preview

import java.io.File

/** The file layout of the restore state under [root]; computed on each access, so it follows root. */
class RestorePaths(val root: File) {
    val job get() = File(root, "job.json")
    val operation get() = File(root, "operation.json")
    /** The record an earlier version kept instead of [operation]; it is read as legacy. */
    val identity get() = File(root, "identity.json")
    val cancel get() = File(root, "cancel.json")
    val last get() = File(root, "last-restore.json")
    /** Where a picked archive is copied and validated before it is sealed into staging. */
    val incoming get() = File(root, "incoming")

    /** Each restore stages under its own subdirectory. */
    fun staging(id: String) = File(root, id)
    fun archive(id: String) = File(staging(id), "archive.zip")

    /** Deletes the staging directory for [id], clearing read-only flags first. */
    fun dropStaging(id: String) {
        staging(id).walkBottomUp().forEach { entry ->
            entry.setWritable(true)
            entry.delete()
        }
    }
}
