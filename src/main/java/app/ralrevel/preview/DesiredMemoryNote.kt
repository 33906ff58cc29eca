/*
 * Holds one memory note as immutable values tagged by id and rev, keeping text-like fields as raw
 * bytes and leaving most fields nullable.
 */
package app.ralrevel.preview

/**
 * Only source_context has a default of null, so callers may leave it out.
 */
data class DesiredMemoryNote(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray?,
    val title: ByteArray?,
    val text: ByteArray?,
    val evidence: ByteArray?,
    val day: String,
    val updated_ms: Long,
    val original_deleted: Boolean,
    val category: String?,
    val scope: String?,
    val validity: String?,
    val source_id: ByteArray?,
    val source_target: ByteArray?,
    val source_status: String,
    val source_revision: Long?,
    val text_key: ByteArray?,
    val raw_tags_json: ByteArray?,
    val source_context: ByteArray? = null,
)
