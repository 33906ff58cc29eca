/*
 * On effect disposal, removes this review key from the graph's open review days.
 */
package app.ralrevel.preview

import androidx.compose.runtime.DisposableEffectResult

internal class ReviewDayDisposable(
    private val graph: PreviewGraph,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        graph.openReviewDays.remove(key)
    }
}
