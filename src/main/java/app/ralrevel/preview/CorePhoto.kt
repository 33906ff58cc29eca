/*
 * Immutable photo record with a byte-array id, revision, position and optional file and name
 * bytes.
 */
package app.ralrevel.preview

data class CorePhoto(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val fields: Long,
    val file: ByteArray?,
    val name: ByteArray?,
)
