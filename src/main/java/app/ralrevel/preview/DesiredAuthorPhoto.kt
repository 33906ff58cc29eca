/*
 * Holds one photo entry with a byte-array file and an optional name.
 */
package app.ralrevel.preview

data class DesiredAuthorPhoto(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val file: ByteArray,
    val name: ByteArray?,
)
