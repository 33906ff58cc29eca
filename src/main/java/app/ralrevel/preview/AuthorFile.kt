/*
 * Holds a file record's id, hash, size, media type, optional name and status as plain data.
 */
package app.ralrevel.preview

data class AuthorFile(
    val id: ByteArray,
    val sha: String,
    val bytes: Long,
    val media_type: String,
    val name: ByteArray?,
    val status: String,
)
