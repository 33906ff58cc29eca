/*
 * Mirrors one memory_link row, keyed by id, rev and ordinal together.
 */
package app.ralrevel.preview

data class MemoryLink(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val target_key: ByteArray?,
    val target: ByteArray?,
    val relation: String,
    val evidence: ByteArray?,
)
