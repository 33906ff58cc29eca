/*
 * Animates the pager one page forward from its current page.
 */
package app.ralrevel.preview

import androidx.compose.foundation.pager.PagerState

private class StoryPagerNext(private val pager: PagerState) {
    suspend operator fun invoke() { pager.animateScrollToPage(pager.currentPage + 1) }
}
