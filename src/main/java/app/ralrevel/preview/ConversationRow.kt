/*
 * Holds the raw columns of one conversation message, with identifiers and keys kept as byte
 * arrays.
 */
package app.ralrevel.preview

internal data class ConversationRow(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray,
    val day: String,
    val text: ByteArray?,
    val created_ms: Long,
    val source_order: Long,
    val author: String,
    val purpose: String,
    val reply_key: ByteArray?,
    val reply_to: ByteArray?,
)
