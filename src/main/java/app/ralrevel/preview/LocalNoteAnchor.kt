/*
 * Mirrors the five columns of the local_note_anchor table, one field each.
 */
package app.ralrevel.preview

data class LocalNoteAnchor(
    val id: ByteArray,
    val day: String,
    val at_s: Long,
    val at_n: Int,
    val zone: String,
)
