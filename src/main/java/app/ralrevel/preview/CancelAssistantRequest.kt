package app.ralrevel.preview

internal fun cancelAssistantRequest(
    graph: PreviewGraph,
    local: AssistantLocal,
) {
    // Cancels by the local id; any exception from the call, or a declined cancel, reaches the caller.
    check(graph.assistant.cancel(local.id)) { "Assistant request cancel was declined" }
}
