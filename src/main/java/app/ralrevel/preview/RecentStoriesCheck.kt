package app.ralrevel.preview

/** Does any story exist yet? */
private class RecentStoriesCheck(private val graph: PreviewGraph) {
    /** A failed lookup counts as no stories. */
    suspend fun check(): Boolean = runCatching { graph.stories.recent().isNotEmpty() }.getOrDefault(false)
}
