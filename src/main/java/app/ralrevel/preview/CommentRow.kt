/*
 * Row shape of a comment revision. Its ByteArray fields make the generated equals compare arrays
 * by reference.
 */
package app.ralrevel.preview

data class CommentRow(
    val id: ByteArray,
    val rev: Long,
    val parent: ByteArray,
    val at_s: Long,
    val at_n: Int,
    val text: ByteArray?,
    val original: ByteArray?,
    val legacy_parent: ByteArray?,
    val legacy_revision: Long?,
)
