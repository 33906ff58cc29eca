/*
 * Carries one ordered link of a memory revision, with optional target and evidence.
 */
package app.ralrevel.preview

data class MemoryRevisionLink(
    val id: ByteArray, val rev: Long, val ordinal: Int,
    val target_key: ByteArray?, val target: ByteArray?,
    val relation: String,
    val evidence: ByteArray?,
)
