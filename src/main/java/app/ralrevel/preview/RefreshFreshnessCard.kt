/*
 * Refreshes the freshness card, giving it lambdas that read the current stories and recheck
 * headers.
 */
package app.ralrevel.preview

internal suspend fun refreshFreshnessCard(
    publisher: FreshnessPublisher,
    source: String,
    key: String,
    graph: PreviewGraph,
) {
    // The version lambda ignores its argument and always looks up this source and key.
    FreshnessCard.refresh(
        publisher,
        source,
        key,
        { graph.stories.current() },
        { _ -> versionOf(graph, source, key) },
        { header -> graph.freshness.recheck(header) },
    )
}
