package app.ralrevel.preview

import org.json.JSONObject

internal fun analyzeReviewResult(
    writer: ReviewDraftWriter,
    local: ReviewForm,
    graph: PreviewGraph,
    key: String,
    clickElapsedMs: Long,
    analyzeReview: (ReviewEditor, JSONObject) -> Unit,
): ReviewEditor {
    // Pending draft writes are flushed before any attempt starts.
    writer.flush()
    // A moved save is retried against the reloaded review; later attempts patch
    // the local edits onto it. The last attempt lets any failure through.
    var expected = local.expected
    // At most three attempts: attempt 1 sends local.body as is, attempts 2 and 3 send a patch.
    leaseLoop@ for (lease in 1..3) {
        val patch = lease > 1
        try {
            // Held in a val so the lambda uses this attempt's review.
            val snapshot = expected
            graph.store.assistantTimings.withClick(clickElapsedMs) {
                analyzeReview(
                    snapshot,
                    if (patch) ReviewStore.patch(
                        snapshot.body,
                        local.body,
                        ReviewStore.difference(local.expected.body, local.body),
                    )
                    else local.body,
                )
            }
            break@leaseLoop
        } catch (error: Exception) {
            if (lease == 3 || !SaveRebase.moved(error)) throw error
            expected = graph.reviews.load(key)
        }
    }
    // Reloaded after success, so the caller gets the stored review.
    return graph.reviews.load(key)
}
