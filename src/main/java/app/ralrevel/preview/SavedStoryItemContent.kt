/*
 * Draws one row of a lazy comparison list: a labelled value above a horizontal bar. The bar's
 * length is the point's value relative to max, filled with accent.
 */
package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * items must hold StoryPoint entries and data must be a SavedStoryData.Comparison, otherwise the
 * casts in content throw ClassCastException.
 */
class SavedStoryItemContent(
  private val items: List<Any?>,
  private val data: SavedStoryData,
  private val onExact: ((String) -> Unit),
  private val max: Double,
  private val accent: Color,
) {
  @Composable
  fun LazyItemScope.`content`(i: Int) {
    // i comes from the lazy list and must be a valid index into items.
    val point = items[i] as StoryPoint
    Column(
        modifier = Modifier
            .testTag("story-comparison-$i"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      // A missing value shows "Нет данных", and the comparison's unit is appended either way. The
      // tap handler forwards only the second component of its argument to onExact.
      StoryValue(
          title = point.label,
          text = ((point.value?.label?:"Нет данных")+" ${(data as SavedStoryData.Comparison)
                                                        .unit}"),
          tag = "story-bar-value-$i",
          onExact = { onExact(it.second) },
      )
      // The track uses surfaceVariant in dark mode and a fixed light colour otherwise. It is 10 dp
      // high with 8 dp corners.
      Box(
          modifier = Modifier
              .fillMaxWidth()
              .height(10.dp)
              .background(if (LocalDayDark.current)
                        MaterialTheme.colorScheme.surfaceVariant
                    else
                        Color(0xFFE1E8E2), RoundedCornerShape(8.dp)),
      ) {
        val value = point.value
        // A null value leaves only the empty track. Example: chart -30 with max 60 gives a
        // fraction of 0.5, so negative values draw like positive ones. A chart of 90 gives 1.5,
        // which coerceIn clamps to the full width.
        if (value != null) {
          // Bar width is the value's share of the largest magnitude
          Box(
              modifier = Modifier
                  .fillMaxWidth((abs(value.chart) / max).toFloat()
                        .coerceIn(0f, 1f))
                  .fillMaxHeight()
                  .background(accent, RoundedCornerShape(8.dp)),
          )
        }
      }
    }
  }
}
