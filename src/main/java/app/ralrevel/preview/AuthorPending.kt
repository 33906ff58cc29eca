/*
 * Row shape of an author_pending entry, matching the columns queried in AuthorOutbox.
 */
package app.ralrevel.preview

data class AuthorPending(
    val id: ByteArray,
    val target: ByteArray,
    val kind: String,
    val generation: Long,
    val base_rev: Long,
    val status: String
)
