/*
 * Carries one ordered tag value for an id and revision.
 */
package app.ralrevel.preview

data class MemoryRevisionTag(
    val id: ByteArray, val rev: Long, val ordinal: Int,
    val value: ByteArray,
)
