/*
 * One page of message rows with optional neighbouring positions; previous defaults to null.
 */
package app.ralrevel.preview

data class MessagePage(
    val rows: List<MessageSummary>,
    val next: MessagePosition?,
    val previous: MessagePosition? = null,
)
