package app.ralrevel.preview

internal fun cancelAssistantRequest(
    graph: PreviewGraph,
    local: AssistantLocal,
) {
    // Cancels by the local id; any exception from the call reaches the caller.
    graph.assistant.cancel(local.id)
}
