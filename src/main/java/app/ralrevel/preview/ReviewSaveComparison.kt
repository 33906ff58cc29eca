package app.ralrevel.preview

/**
 * Returns graph.reviews' comparison editor for key.
 */
internal suspend fun reviewComparison(
    graph: PreviewGraph,
    key: String,
): ReviewEditor {
    val stores = graph.reviews
    return stores.comparison(key)
}
