/*
 * Immutable record of one byte-array tag value at an ordinal, under an id and revision.
 */
package app.ralrevel.preview

data class DraftMemoryTag(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val value: ByteArray,
)
