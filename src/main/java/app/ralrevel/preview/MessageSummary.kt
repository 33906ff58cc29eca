/*
 * Holds one message's summary as an immutable value; truncated defaults to false, so callers may
 * omit it.
 */
package app.ralrevel.preview

data class MessageSummary(
    val id: String,
    val rev: Long,
    val day: String,
    val author: String,
    val purpose: String,
    val millis: Long,
    val preview: String?,
    val replyTo: String?,
    val hasUnresolvedReply: Boolean,
    val position: MessagePosition,
    val truncated: Boolean = false,
)
