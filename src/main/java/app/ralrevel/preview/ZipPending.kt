/*
 * Holds a written, uncommitted entry, its digest string, and the archive offset after its data.
 */
package app.ralrevel.preview

data class ZipPending(
    val entry: ZipEntryInfo,
    val sha: String,
    val end: Long,
)
