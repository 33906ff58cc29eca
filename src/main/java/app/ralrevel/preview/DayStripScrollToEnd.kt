package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.max

/** Scroll the strip one day forward (toward newer days). */
internal suspend fun dayStripScrollToEnd(
  list: LazyListState,
  last: Int,
  leading: Int,
) {
  // Clamp so the target never goes past the last item minus the leading items.
  val target =
      (dayStripAligned(list) + 1).coerceAtMost(max(0, last - leading))
  // With last 10 and leading 3 the cap is 7; leading above last caps at 0.
  list.animateScrollToItem(target)
}
