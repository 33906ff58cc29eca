/*
 * Loads one conversation's full JSON by id from the graph's store; the coroutine scope argument
 * goes unused.
 */
package app.ralrevel.preview

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ConversationFullLoader(private val graph: PreviewGraph, private val id: String) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject = ConversationReader(graph.store).full(id)
}
