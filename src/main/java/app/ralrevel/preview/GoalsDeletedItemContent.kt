/*
 * Draws one deleted goal as a clickable bordered card in a lazy list, taking the goal from items
 * by the index the list passes in. The content lambda reads that goal, builds a status suffix and
 * a date subtitle through GoalFormat, and passes the same goal to onOpenGoal when the card is
 * tapped. The english flag picks the text language, palette and scheme supply the colors, and
 * currentDay feeds the date subtitle.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/**
 * Lazy list item content for a deleted goal: a clickable card with the goal text,
 * its planned period, a "deleted" mark and an optional local status.
 */
internal class GoalsDeletedItemContent(
    private val items: List<GoalDisplayItem>,
    private val localOnly: Boolean,
    private val english: Boolean,
    private val palette: GoalsPalette,
    private val onOpenGoal: (GoalDisplayItem) -> Unit,
    private val scheme: ColorScheme,
    private val currentDay: LocalDate,
) {
    /**
     * The index must lie within items, or the list lookup throws. The lambda keeps no state of its
     * own, so each row depends only on the constructor values and its index.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val goal = items[index]
        val statusLabel = GoalFormat.localStatusLabel(goal.status, localOnly, english)
            ?.let { " · $it" }
            .orEmpty()
        Surface(
            onClick = { onOpenGoal(goal) },
            modifier = Modifier.fillMaxWidth().testTag("goal-deleted-row-${goal.id}"),
            shape = RoundedCornerShape(16.dp),
            color = palette.cardBg,
            border = BorderStroke(1.dp, palette.cardBorder),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = goal.text.ifBlank {
                            if (english) "Empty archived goal" else "Пустая архивная цель"
                        },
                        color = scheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        fontFamily = Onest,
                        lineHeight = 22.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val dateLabel = GoalFormat.plannedSubtitle(
                        goal.period,
                        goal.start,
                        goal.end,
                        currentDay,
                        english,
                    )
                    val deletedLabel = if (english) "deleted" else "удалена"
                    // Reads as date, then the deleted mark, then the optional status, each joined
                    // by " · ".
                    Text(
                        text = "$dateLabel · $deletedLabel$statusLabel",
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        fontFamily = Onest,
                    )
                }
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    tint = palette.chevron,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
