package app.ralrevel.preview

/**
 * Recovery is left to the assistant; any exception goes to the caller.
 */
internal suspend fun recoverAssistant(graph: PreviewGraph) {
    graph.assistant.recover()
}
