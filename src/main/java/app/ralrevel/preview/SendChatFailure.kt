/*
 * Runs sendChat with the day as ISO text, such as 2024-03-05, inside assistantTimings.withClick,
 * and returns the thrown exception or null.
 */
package app.ralrevel.preview

import java.time.LocalDate

internal fun sendChatFailure(
    graph: PreviewGraph,
    clickElapsedMs: Long,
    sendChat: (String, String) -> Unit,
    day: LocalDate,
    value: String,
): Throwable? = runCatching {
    graph.store.assistantTimings.withClick(clickElapsedMs) {
        sendChat(day.toString(), value)
    }
}.exceptionOrNull()
