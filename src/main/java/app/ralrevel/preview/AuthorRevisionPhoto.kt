/*
 * Pairs a photo's file bytes with an optional name at a position.
 */
package app.ralrevel.preview

data class AuthorRevisionPhoto(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val file: ByteArray,
    val name: ByteArray?,
)
