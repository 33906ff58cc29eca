/*
 * Revisioned, ordered link record with optional target and evidence bytes and a relation.
 */
package app.ralrevel.preview

data class DraftMemoryLink(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val target_key: ByteArray?,
    val target: ByteArray?,
    val relation: String,
    val evidence: ByteArray?,
)
