/*
 * Draws one app's row in a day's usage list, with its icon, label, a bar scaled to the busiest app
 * and its total time, and can expand to show one line per session. The content lambda reads the
 * usage at an index into items. It compares that usage's id with the shared expandedState, which
 * holds at most one id, so expanding one app collapses any other. apps is used only for the bar's
 * scale and to decide which row gets rounded bottom corners.
 */
package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * items supplies the row for each index, while apps sets the bar scale and marks the last row;
 * view gives the time zone for session ranges.
 */
class DeviceDayDetailsItemContent(
    val items: List<DeviceAppUsage>,
    val apps: List<DeviceAppUsage>,
    val expandedState: MutableState<String?>,
    val en: Boolean,
    val paint: EntryPaint,
    val view: DayView,
) {

    /**
     * index must lie within items, and apps must not be empty, since last() and maxOf throw on an
     * empty list; the top corners are never rounded here because first is passed as false.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val usage = items[index]
        val id = usage.id
        Column(
            Modifier
                .appListSurface(false, apps.last().id == id)
                .clickable {
                    // Tapping an app toggles its per-session breakdown.
                    expandedState.value =
                        if (expandedState.value == id) null else id
                }
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.heightIn(min = 44.dp),
            ) {
                AppIcon(
                    usage.id,
                    Modifier.size(28.dp).testTag("device-day-app-icon"),
                )
                // weight(1f) gives this column all the width left between the icon and the
                // duration text.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = usage.label,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Bar length is this app's share of the busiest app's time.
                    LinearProgressIndicator(
                        progress = {
                            usage.nanos.toFloat() / apps.maxOf { it.nanos }.coerceAtLeast(1L)
                        },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = paint.accent,
                        trackColor = MaterialTheme.colorScheme.surfaceContainer,
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                }
                // Uses the same DayFormat.duration and en flag as the session lines, so totals and
                // sessions read alike.
                Text(
                    text = DayFormat.duration(usage.nanos, en),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Reading expandedState during composition makes a tap recompose the row, adding or
            // removing the session lines.
            if (expandedState.value == id) {
                for (pair in usage.rows) {
                    val action = pair.first
                    val provenance = pair.second
                    // The !! throws if any session row lacks timing, so each row in usage.rows
                    // must carry one.
                    val timing = provenance.timing!!
                    val text = buildString {
                        append(
                            DayFormat.range(
                                timing.start,
                                timing.end,
                                view.zone,
                            ),
                        )
                        // For example, ms 1500 and nanos 250 give 1,500,000,250 ns to format. The
                        // bar's progress divides by at least 1, so when every app has 0 nanos it
                        // shows 0 rather than dividing by zero, and an app with 30 minutes beside
                        // a busiest app with 60 fills half the bar.
                        append(" · ")
                        // Session time is stored as whole milliseconds plus leftover nanoseconds.
                        append(
                            DayFormat.duration(action.ms * 1_000_000L + action.nanos, en),
                        )
                    }
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** The surface of one app row: the list's first and last rows round its ends. */
@Composable
private fun Modifier.appListSurface(first: Boolean, last: Boolean): Modifier = background(
    MaterialTheme.colorScheme.surfaceVariant,
    RoundedCornerShape(
        topStart = if (first) 12.dp else 0.dp, topEnd = if (first) 12.dp else 0.dp,
        bottomEnd = if (last) 12.dp else 0.dp, bottomStart = if (last) 12.dp else 0.dp,
    ),
)
