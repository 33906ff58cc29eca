/*
 * Sends a chat message off the main thread and updates the composer from the outcome. On success
 * the draft is cleared. On failure a localized error is shown and the text stays. The saving flag
 * is reset however the send ends, including when it is cancelled.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendChatMessage(
    en: Boolean,
    graph: PreviewGraph,
    clickElapsedMs: Long,
    sendChat: (String, String) -> Unit,
    day: LocalDate,
    value: String,
    saving: MutableState<Boolean>,
    onExternalDraftChange: (String) -> Unit,
    localText: MutableState<String>,
    error: MutableState<String?>,
) {
    val failure = try {
        withContext(Dispatchers.IO) {
            sendChatFailure(
                graph = graph,
                clickElapsedMs = clickElapsedMs,
                sendChat = sendChat,
                day = day,
                value = value,
            )
        }
    } finally {
        saving.value = false
    }
    // runCatching in sendChatFailure also captures cancellation, so it is rethrown here to keep
    // coroutine cancellation propagating rather than showing it as a save error.
    if (failure is CancellationException) {
        throw failure
    }
    if (failure == null) {
        updateText(onExternalDraftChange, localText, "")
    } else {
        error.value = if (en) {
            "The message could not be saved on this phone; the text is kept and nothing was sent."
        } else {
            "Не удалось сохранить сообщение на телефоне; текст оставлен, запрос не отправлялся."
        }
    }
}
