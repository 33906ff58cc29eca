/*
 * Handles a tap on contents entry i: it hides the contents at once, then launches a coroutine that
 * jumps the pager to page i.
 */
package app.ralrevel.preview

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StoryPagerTapHandler(
    private val scope: CoroutineScope,
    private val contents: MutableState<Boolean>,
    private val pager: PagerState,
    private val i: Int,
) {
    operator fun invoke() {
        contents.value = false
        scope.launch { StoryPagerJump(pager, i)() }
    }
}
