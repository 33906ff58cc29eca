/*
 * Fetches one local feedback record by id directly from the feedback store.
 */
package app.ralrevel.preview

internal suspend fun loadLocal(g: PreviewGraph, id: String): FeedbackLocal? =
    g.feedback.store.get(id)
