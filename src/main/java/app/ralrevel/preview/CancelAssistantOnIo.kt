/*
 * Runs the assistant request cancel on the IO dispatcher and suspends the caller until it
 * finishes.
 */
package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelAssistantOnIo(
    graph: PreviewGraph,
    local: AssistantLocal,
) {
    withContext(Dispatchers.IO) {
        cancelAssistantRequest(graph = graph, local = local)
    }
}
