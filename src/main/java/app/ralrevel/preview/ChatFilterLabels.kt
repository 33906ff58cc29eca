/*
 * Holds the four display strings for the chat history scope controls.
 */
package app.ralrevel.preview

internal data class ChatFilterLabels(
    val scopeBadge: String,
    val archiveScopeLabel: String,
    val actionLabel: String,
    val emptyStateText: String,
)
