/*
 * Retries an assistant entry by id on the IO dispatcher, then writes a localized error or null
 * into the given state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryAssistant(
    graph: PreviewGraph,
    local: AssistantLocal,
    english: Boolean,
    errorState: MutableState<String?>
) {
    val message = withContext(Dispatchers.IO) {
        try {
            // Only a thrown exception yields the error text here.
            graph.assistant.retry(local.id)
            null
        } catch (error: Throwable) {
            if (english) "Retry is not possible now" else "Повтор сейчас невозможен"
        }
    }
    errorState.value = message
}
