/*
 * Runs story recovery and returns any thrown failure in a Result instead of throwing it.
 */
package app.ralrevel.preview

internal suspend fun recoverStories(graph: PreviewGraph): Result<Unit> = runCatching {
    graph.stories.recover()
}
