/*
 * Immutable row value keyed by a byte id and Long revision; text, reply_key and reply_to are its
 * only nullable fields, so only those may be absent.
 */
package app.ralrevel.preview

data class DesiredConversationRow(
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
