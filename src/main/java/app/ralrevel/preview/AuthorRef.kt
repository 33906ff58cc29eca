/*
 * Groups seq, generation and role with a byte id; generated equality compares that array by
 * reference, not content.
 */
package app.ralrevel.preview

data class AuthorRef(
    val seq: Long,
    val id: ByteArray,
    val generation: Long,
    val role: String,
)
