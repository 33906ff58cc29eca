/*
 * Resumes an assistant entry by id off the main thread, then writes a localized error, or null on
 * success, into the given state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resumeAssistant(
    graph: PreviewGraph,
    local: AssistantLocal,
    english: Boolean,
    errorState: MutableState<String?>
) {
    val message = withContext(Dispatchers.IO) {
        try {
            // A false result ends in the same failure message.
            if (!graph.assistant.resume(local.id)) error("Check failed.")
            null
        } catch (error: Throwable) {
            if (english) "Cannot continue now" else "Продолжить сейчас нельзя"
        }
    }
    errorState.value = message
}
