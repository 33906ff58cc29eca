/*
 * Describes one link row: ordinal, relation and nullable target or evidence bytes.
 */
package app.ralrevel.preview

data class DesiredMemoryLink(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val target_key: ByteArray?,
    val target: ByteArray?,
    val relation: String,
    val evidence: ByteArray?,
)
