/*
 * Immutable record of a backup check result: a success flag, an optional code, counts, file size
 * and hash, and optional maps; version and preparations may be omitted.
 */
package app.ralrevel.preview

data class BackupValidation(
    val ok: Boolean,
    val code: String?,
    val entries: Long,
    val unpacked: Long,
    val fileBytes: Long,
    val fileSha: String?,
    val h: String?,
    val capturedAt: String?,
    val snapshot: String?,
    val families: LinkedHashMap<String, Any?>?,
    val objects: Long,
    val version: Int = 0,
    val preparations: LinkedHashMap<String, Any?>? = null,
)
