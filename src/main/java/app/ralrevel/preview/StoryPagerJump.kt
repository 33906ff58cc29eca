/*
 * Jumps the pager straight to page i, without animation.
 */
package app.ralrevel.preview

import androidx.compose.foundation.pager.PagerState

internal class StoryPagerJump(
    private val pager: PagerState,
    private val i: Int,
) {
    suspend operator fun invoke() { pager.scrollToPage(i) }
}
