/*
 * Reads the latest local entry, whether its message has a reply, and the pending messages in one
 * store snapshot.
 */
package app.ralrevel.preview

internal suspend fun loadAssistantState(
    graph: PreviewGraph
): Triple<AssistantLocal?, Boolean, List<Pair<String, String?>>> {
    // Runs before the snapshot read starts.
    AssistantStore(graph.store).adoptReplies()
    return graph.store.readSnapshot {
        val readStore = AssistantStore(graph.store)
        val local = readStore.latest()
        Triple(
            local,
            local != null && readStore.replyFor(local.message) != null,
            readStore.pendingMessages()
        )
    }
}
