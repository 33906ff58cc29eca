/*
 * Calls the assistant's recover on the caller's thread, catching nothing.
 */
package app.ralrevel.preview

internal fun recoverAssistant(graph: PreviewGraph) {
    graph.assistant.recover()
}
