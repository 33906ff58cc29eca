/*
 * Remembers which slide the pager has settled on for story id by updating savedSlide in memory
 * first and then persisting the same page through position. Nothing is saved when there are no
 * slides.
 */
package app.ralrevel.preview

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class StorySlideSaver(
    private val slides: List<JSONObject>,
    private val pager: PagerState,
    private val savedSlide: MutableIntState,
    private val position: StoryPosition,
    private val id: String,
) {
    suspend fun save() {
        if (slides.isNotEmpty()) {
            savedSlide.intValue = pager.settledPage
            // position.save runs on Dispatchers.IO, and save suspends until it returns.
            withContext(Dispatchers.IO) { position.save(id, pager.settledPage) }
        }
    }
}
