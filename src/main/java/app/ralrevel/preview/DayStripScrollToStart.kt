package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyListState

/** Scroll the strip one day back (toward older days). */
internal suspend fun dayStripScrollToStart(list: LazyListState) {
  // Clamp so the target never goes below the first item.
  val target = (dayStripAligned(list) - 1).coerceAtLeast(0)
  // At aligned item 0 the target stays 0, so nothing moves.
  list.animateScrollToItem(target)
}
