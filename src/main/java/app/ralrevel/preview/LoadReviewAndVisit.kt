/*
 * Loads the review and its visit form, if any, in one snapshot.
 */
package app.ralrevel.preview

internal fun loadReviewAndVisit(
    graph: PreviewGraph,
    key: String,
    visits: ReviewVisits,
): Pair<ReviewEditor, ReviewForm?> = graph.store.readSnapshot {
    graph.reviews.load(key) to visits.read(key)
}
