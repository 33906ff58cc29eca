/*
 * Smoothly scrolls the list to the given analysis item index.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToAnalysis(listState: LazyListState, analysisIndex: Int) {
    listState.animateScrollToItem(analysisIndex)
}
