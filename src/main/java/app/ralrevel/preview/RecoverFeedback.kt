/*
 * Attempts feedback recovery and swallows any failure, so this call never throws.
 */
package app.ralrevel.preview

internal fun recoverFeedback(graph: PreviewGraph) {
    runCatching { graph.feedback.recover() }
}
