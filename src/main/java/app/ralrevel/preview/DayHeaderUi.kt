package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/** Days the strip shows before the selected one when it scrolls to it. */
private const val STRIP_LEADING = 3

/** Index of the strip item the strip rests on: the first one, or the next when it is more than half gone. */
internal fun dayStripAligned(list: LazyListState): Int {
    val first = list.layoutInfo.visibleItemsInfo.firstOrNull() ?: return list.firstVisibleItemIndex
    return if (list.firstVisibleItemScrollOffset > first.size / 2) first.index + 1 else first.index
}

/**
 * Day header: ◀ and ▶ step one day (▶ stops at [today]), the strip of days picks one, the
 * selected day's chip opens the date chooser, "Now" returns to today and scrolls the timeline to
 * the current time, + adds an entry and ⋮ holds the day window, refresh, hidden entries and
 * settings.
 */
@Composable
internal fun DayHeader(
    day: LocalDate,
    today: LocalDate,
    busy: Boolean,
    onDay: (LocalDate) -> Unit,
    onChooseDate: () -> Unit,
    onNow: () -> Unit,
    onAdd: () -> Unit,
    menu: DayMenuActions,
) {
    val english = english()
    val scope = rememberCoroutineScope()
    val first = minOf(day, today).minusDays(59)
    val last = maxOf(day, today)
    val days = remember(first, last) {
        (0..ChronoUnit.DAYS.between(first, last)).map { first.plusDays(it) }
    }
    val selected = days.indexOf(day)
    val strip = rememberLazyListState((selected - STRIP_LEADING).coerceAtLeast(0))
    // A day chosen elsewhere (date chooser, Now) brings its chip into view.
    LaunchedEffect(day, days) {
        val visible = strip.layoutInfo.visibleItemsInfo.map { it.index }
        if (selected !in visible) strip.scrollToItem((selected - STRIP_LEADING).coerceAtLeast(0))
    }
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().testTag("day-header")) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            FitText(
                DayFormat.spoken(day, english).replaceFirstChar { it.titlecase(DayFormat.locale(english)) },
                MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                14.sp,
                Modifier.weight(1f).testTag("day-title"),
            )
            TextButton(onClick = onNow, modifier = Modifier.testTag("day-now")) {
                Text(tr("Сейчас", "Now"))
            }
            IconButton(onClick = onAdd, modifier = Modifier.testTag("day-add")) {
                DayHeaderUiLabels.`lambda$515325847`()
            }
            Box {
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("day-menu")) {
                    DayHeaderUiLabels.`lambda$152774918`()
                }
                DropdownMenu(menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(tr("Границы дня", "Day window")) },
                        onClick = { menuOpen = false; menu.onBoundary() },
                        modifier = Modifier.testTag("menu-boundary"),
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Обновить", "Refresh")) },
                        onClick = { menuOpen = false; menu.onRefresh() },
                        enabled = !busy,
                        modifier = Modifier.testTag("menu-refresh"),
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Скрытые и удалённые", "Hidden and deleted")) },
                        onClick = { menuOpen = false; menu.onArchive() },
                        modifier = Modifier.testTag("menu-archive"),
                    )
                    DropdownMenuItem(
                        text = { Text(tr("Настройки", "Settings")) },
                        onClick = { menuOpen = false; menu.onSettings() },
                        modifier = Modifier.testTag("menu-settings"),
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = {
                    onDay(day.minusDays(1))
                    scope.launch { dayStripScrollToStart(strip) }
                },
                modifier = Modifier.testTag("day-previous"),
            ) {
                DayHeaderUiLabels.`lambda$-2136371027`()
            }
            LazyRow(
                Modifier.weight(1f).testTag("day-strip"),
                state = strip,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                itemsIndexed(days, key = { _, it -> it.toString() }) { _, date ->
                    val isSelected = date == day
                    FilterChip(
                        selected = isSelected,
                        onClick = { if (isSelected) onChooseDate() else onDay(date) },
                        label = {
                            Text(
                                DayFormat.shortWeekday(date, english) + " " + date.dayOfMonth,
                                fontWeight = if (date == today) FontWeight.Bold else null,
                            )
                        },
                        modifier = Modifier.testTag("day-chip-$date").semantics {
                            contentDescription = DayFormat.spoken(date, english)
                        },
                    )
                }
            }
            IconButton(
                onClick = {
                    onDay(day.plusDays(1))
                    scope.launch { dayStripScrollToEnd(strip, days.lastIndex, STRIP_LEADING) }
                },
                enabled = day < today,
                modifier = Modifier.size(48.dp).testTag("day-next"),
            ) {
                DayHeaderUiLabels.`lambda$-1965562268`()
            }
        }
    }
}
