/*
 * Holds one note revision: day, second-plus-nano time in a zone, optional byte bodies, and
 * optional legacy, update and end fields.
 */
package app.ralrevel.preview

data class Note(
    val id: ByteArray,
    val rev: Long,
    val day: String,
    val at_s: Long,
    val at_n: Int,
    val zone: String,
    val title: ByteArray?,
    val text: ByteArray?,
    val original: ByteArray?,
    val legacy_key: ByteArray?,
    val legacy_revision: Long?,
    val updated_s: Long?,
    val updated_n: Int?,
    val end_s: Long? = null,
    val end_n: Int? = null,
)
