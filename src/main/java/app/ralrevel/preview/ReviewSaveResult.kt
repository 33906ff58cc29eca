package app.ralrevel.preview

import org.json.JSONObject

internal suspend fun saveReviewResult(
    writer: ReviewDraftWriter,
    shown: ReviewEditor,
    confirmed: Boolean,
    graph: PreviewGraph,
    key: String,
    saveReview: (ReviewEditor, JSONObject, Boolean) -> Unit,
    local: ReviewForm,
): ReviewEditor {
    var current = shown
    // The flush comes first, so no draft write is still pending when the first save runs.
    writer.flush()
    run saving@{
        if (!confirmed) {
            // First try the body alone, then the whole review; a moved base is reloaded before each retry.
            repeat(2) { attempt ->
                val wholeReview = confirmed || attempt == 1
                try {
                    saveReview(current, if (wholeReview) local.reviewScreenSaveOver(current) else local.body, wholeReview)
                    return@saving
                } catch (error: Exception) {
                    // Only a moved-base error is retried; any other error propagates unchanged.
                    if (!SaveRebase.moved(error)) throw error
                    current = graph.reviews.comparison(key)
                }
            }
        }
        // A confirmed save, or two moved-base failures, ends here in one whole-review save with no
        // retry.
        saveReview(current, local.reviewScreenSaveOver(current), true)
    }
    // The result is a fresh load, not current.
    return graph.reviews.load(key)
}

// The local edits (fields changed from the form's expected body) applied on top of base.
private fun ReviewForm.reviewScreenSaveOver(base: ReviewEditor): JSONObject =
    ReviewStore.patch(base.body, body, ReviewStore.difference(expected.body, body))
