/*
 * Runs the status check on the IO dispatcher, then writes its result to error: null clears it, and
 * anything else is a localized message.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshAssistantStatus(
    graph: PreviewGraph,
    local: AssistantLocal,
    en: Boolean,
    error: MutableState<String?>,
) {
    error.value = withContext(Dispatchers.IO) {
        checkAssistantStatus(graph, local, en)
    }
}
