/*
 * Mirrors the columns of one source_pending row.
 */
package app.ralrevel.preview

internal data class SourcePending(val id: ByteArray, val kind: String, val generation: Long, val base_rev: Long, val deleted: Boolean, val status: String, val digest: String)
