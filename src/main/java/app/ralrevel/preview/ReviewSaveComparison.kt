package app.ralrevel.preview

/**
 * Returns graph.reviews' comparison editor for key; key may be null.
 */
internal suspend fun reviewComparison(
    graph: PreviewGraph,
    key: String?,
): ReviewEditor {
    val stores = graph.reviews
    return stores.comparison(key)
}
