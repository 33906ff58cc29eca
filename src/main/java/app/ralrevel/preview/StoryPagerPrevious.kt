/*
 * Animates the pager one page back from its current page.
 */
package app.ralrevel.preview

import androidx.compose.foundation.pager.PagerState

private class StoryPagerPrevious(private val pager: PagerState) {
    suspend operator fun invoke() { pager.animateScrollToPage(pager.currentPage - 1) }
}
