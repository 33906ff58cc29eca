package app.ralrevel.preview

// Recent jobs paired with the ids of those whose report was delivered; null when loading fails.
internal suspend fun loadRecentStories(graph: PreviewGraph): Pair<List<StoryJobLocal>, Set<String>>? =
    runCatching {
        val recent = graph.stories.recent()
        // A job counts as delivered only if it has a report and a reportRev, and delivered()
        // confirms that pair.
        val delivered = recent
            .filter { it.report != null && it.reportRev != null && graph.stories.delivered(it.report, it.reportRev) }
            .map { it.id }
            .toSet()
        recent to delivered
    }.getOrNull()
