/*
 * Immutable record of a draft memory note: its text-like fields are byte arrays, and the day,
 * update time and source status are plain values.
 */
package app.ralrevel.preview

data class DraftMemoryNote(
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
