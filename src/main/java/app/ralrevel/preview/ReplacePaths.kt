package app.ralrevel.preview

import java.io.File

/**
 * The file layout of the replacement state under [root] and of its sibling check directory.
 */
class ReplacePaths(val root: File) {
    /**
     * These are computed on each access, so they always follow root.
     */
    val job get() = File(root, "job.json")
    val operation get() = File(root, "operation.json")
    val operationCopy get() = File(root, "operation.copy.json")
    val cancel get() = File(root, "cancel.json")
    val last get() = File(root, "last-replacement.json")

    /** Each replacement stages under its own subdirectory. */
    fun staging(id: String) = File(root, id)
    /**
     * Archive and reserve live inside staging, so dropStaging removes them too.
     */
    fun archive(id: String) = File(staging(id), "archive.zip")
    fun reserve(id: String) = File(staging(id), "reserve.bin")

    /**
     * The check directory sits beside root, not inside it, so it survives dropStaging.
     */
    val check get() = File(root.parentFile, "replace-check")
    val checked get() = File(check, "checked.json")
    val checkedArchive get() = File(check, "archive.zip")
    val incoming get() = File(check, "incoming")

    /** Names that do not count as records: the last replacement, its `.new` copy and `*.unreadable-N.json` files. */
    private fun kept(name: String) = name == "last-replacement.json" || name == "last-replacement.json.new" ||
        name.matches(Regex("""^[a-z.]+\.unreadable-[0-9]+(-[0-9]+)?\.json$"""))

    /** Whether [root] holds anything besides kept files: `none`, `present` or `unreadable`. */
    fun records(): String {
        // A missing root means no records, while a plain file in its place is unreadable.
        if (!root.exists()) return "none"
        if (!root.isDirectory) return "unreadable"
        // list() returns null on an I/O error.
        val names = root.list() ?: return "unreadable"
        for (name in names) {
            // Kept names include job.unreadable-3.json and job.unreadable-3-2.json.
            if (!kept(name)) return "present"
        }
        return "none"
    }

    /** The effective state recorded in the job file, or null when absent or unreadable. */
    fun journalState(): String? = runCatching {
        // A read or decode error gives null, just as a missing file does.
        BackupFiles.read(job)?.let { ReplaceJob.of(it).effective }
    }.getOrNull()

    /** Deletes the staging directory for [id], clearing read-only flags first. */
    fun dropStaging(id: String) {
        // Bottom-up order empties each directory before it is deleted. Failed deletes are ignored.
        staging(id).walkBottomUp().forEach { entry ->
            entry.setWritable(true)
            entry.delete()
        }
    }

    /** Deletes the check directory, clearing read-only flags first. */
    fun dropCheck() {
        check.walkBottomUp().forEach { entry ->
            entry.setWritable(true)
            entry.delete()
        }
    }
}
