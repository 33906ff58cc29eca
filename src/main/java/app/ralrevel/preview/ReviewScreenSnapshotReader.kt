/*
 * Adopts assistant replies first, then reads the review's analysis, whether an assistant is
 * active, the review and the day's memories into one screen state.
 */
package app.ralrevel.preview

internal fun readReviewScreenSnapshot(
    graph: PreviewGraph,
    key: String,
    viewing: Boolean,
): ReviewScreenSnapshot {
    val assistant = AssistantStore(graph.store)
    assistant.adoptReplies()
    // All parts of the screen are read from one snapshot.
    return graph.store.readSnapshot {
        ReviewScreenSnapshot(
            assistant.reviewAnalysis(key),
            assistant.active() != null,
            if (viewing) graph.reviews.load(key) else null,
            MemoryReader(graph.store).forDayReview(key),
        )
    }
}
