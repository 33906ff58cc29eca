/*
 * Pairs an id and rev with one raw byte value, placed by ordinal.
 */
package app.ralrevel.preview

data class DesiredMemoryTag(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val value: ByteArray,
)
