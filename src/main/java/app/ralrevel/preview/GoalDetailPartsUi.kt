/*
 * Composable pieces for a goal's detail sheet and its two dialogs, with all visible text in
 * English or Russian depending on the `english` flag. GoalTermChipRow shows the goal's period as a
 * chip that opens the date editor unless the goal is deleted, and can add a status badge beside
 * it. GoalSheetStatusBody switches on GoalSheetState to show a headline for the goal. Every branch
 * except DELETED then adds GoalSheetPeriodBar, which picks a week, month, year or custom progress
 * bar depending on whether the record's dates match the calendar's standard period.
 * GoalHistoryDialog loads revision texts off the main thread, and GoalComparisonDialog sets the
 * server body beside the locally saved body.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the period chip, plus an outlined status badge when localStatus is present, in a FlowRow
 * so the badge wraps to a new line when width runs out. The deleted flag controls three things
 * together: the click handler, the chip's test tag and the trailing edit icon.
 */
@Composable
fun GoalTermChipRow(
    termLabel: String,
    localStatus: String?,
    deleted: Boolean,
    english: Boolean,
    palette: GoalsPalette,
    accent: Color,
    onEditDates: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer Box enforces a 44dp minimum height as the touch target, while the visible
        // Surface inside is only 32dp tall. When deleted is true, no semantics or click handler
        // are attached, and the box is tagged as a badge rather than a chip.
        Box(
            modifier = Modifier.heightIn(min = 44.dp).let { base ->
                if (!deleted) {
                    base
                        .testTag("goal-sheet-term-chip")
                        .semantics {
                            // Both icons in the chip pass a null contentDescription, so this
                            // merged label is what accessibility services announce. For example,
                            // termLabel "Jan 1 – Jan 7" becomes "Edit period: Jan 1 – Jan 7".
                            contentDescription =
                                (if (english) "Edit period: " else "Изменить срок: ") + termLabel
                        }
                        .clickable(role = Role.Button, onClick = onEditDates)
                } else {
                    base.testTag("goal-sheet-term-badge")
                }
            },
            contentAlignment = Alignment.CenterStart,
        ) {
            Surface(shape = RoundedCornerShape(16.dp), color = palette.cardBg) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .padding(start = 8.dp, end = 10.dp, top = 5.dp, bottom = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.CalendarToday,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = accent,
                    )
                    Text(
                        termLabel,
                        color = scheme.onSurface,
                        fontSize = 13.sp,
                        fontFamily = onest,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The pencil icon appears under the same condition as the clickable modifier
                    // above, so it only shows when the chip can actually be tapped.
                    if (!deleted) {
                        Icon(
                            Icons.Outlined.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = accent,
                        )
                    }
                }
            }
        }
        // Only a null status hides the badge. An empty string still draws an empty outlined pill.
        if (localStatus != null) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color.Transparent,
                border = BorderStroke(1.dp, accent.copy(alpha = 0.4f)),
                modifier = Modifier.testTag("goal-sheet-status-badge"),
            ) {
                Text(
                    localStatus,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = scheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = onest,
                )
            }
        }
    }
}

/**
 * Shows the headline section of the goal sheet for the given state, using currentDay for every
 * date comparison. All branches share one padded Column with 12dp spacing, so the period bar sits
 * 12dp below whatever headline the branch draws.
 */
@Composable
fun GoalSheetStatusBody(
    state: GoalSheetState,
    record: GoalRecord,
    currentDay: LocalDate,
    english: Boolean,
    palette: GoalsPalette,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when (state) {
            GoalSheetState.ACTIVE_OPEN -> {
                // A result of exactly 0 shows the "Last day" text instead of a number. Any other
                // value, negative included, is shown as a large numeral followed by the suffix
                // from GoalFormat.sheetDaysLeftSuffix.
                val days = GoalCalendar.daysRemaining(currentDay, record.end)
                if (days == 0) {
                    Text(
                        if (english) "Last day" else "Последний день",
                        modifier = Modifier.testTag("goal-sheet-countdown"),
                        color = scheme.onSurface,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = onest,
                        lineHeight = 34.sp,
                    )
                } else {
                    // The Row aligns to the bottom, and the suffix has 4dp of bottom padding, so
                    // the small suffix sits near the baseline of the 40sp number. Both variants
                    // carry the same countdown test tag.
                    Row(
                        modifier = Modifier.testTag("goal-sheet-countdown"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            "$days",
                            color = scheme.onSurface,
                            fontSize = 40.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = onest,
                            lineHeight = 44.sp,
                        )
                        Text(
                            GoalFormat.sheetDaysLeftSuffix(days, english),
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = scheme.onSurfaceVariant,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = onest,
                        )
                    }
                }
                GoalSheetPeriodBar(record, currentDay, english, palette)
            }
            GoalSheetState.COMPLETED -> {
                Row(
                    modifier = Modifier.testTag("goal-sheet-completed-badge"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(palette.checkedFill),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = palette.checkedMark,
                        )
                    }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            if (english) "Goal completed" else "Цель выполнена",
                            color = scheme.onSurface,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = onest,
                        )
                        // The detail text is chosen from the dates, not from the state. A
                        // completed goal whose end is before today shows the finished label, one
                        // whose start is after today shows the starts-in label, and one still
                        // inside its period shows the remaining-days heading.
                        val detail = when {
                            record.end < currentDay -> GoalFormat.sheetFinishedLabel(record.end, currentDay, english)
                            record.start > currentDay ->
                                GoalFormat.sheetStartsInLabel(
                                    GoalCalendar.daysUntilStart(currentDay, record.start),
                                    english,
                                )
                            else -> GoalFormat.daysLeftHeading(
                                GoalCalendar.daysRemaining(currentDay, record.end),
                                english,
                            )
                        }
                        Text(
                            detail,
                            color = scheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            fontFamily = onest,
                        )
                    }
                }
                GoalSheetPeriodBar(record, currentDay, english, palette)
            }
            // An unclosed goal always shows the finished label from its end date, even if that end
            // date is not actually before currentDay.
            GoalSheetState.PAST_UNCLOSED -> {
                Text(
                    GoalFormat.sheetFinishedLabel(record.end, currentDay, english),
                    modifier = Modifier.testTag("goal-sheet-past-label"),
                    color = scheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = onest,
                )
                GoalSheetPeriodBar(record, currentDay, english, palette)
            }
            GoalSheetState.FUTURE -> {
                // The count comes from GoalCalendar.daysUntilStart; the shown code passes it
                // through without checking its sign.
                val d = GoalCalendar.daysUntilStart(currentDay, record.start)
                Text(
                    GoalFormat.sheetStartsInLabel(d, english),
                    modifier = Modifier.testTag("goal-sheet-future-label"),
                    color = scheme.onSurface,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = onest,
                )
                GoalSheetPeriodBar(record, currentDay, english, palette)
            }
            // Deleted goals get only this banner; unlike every other branch, no period bar is
            // drawn.
            GoalSheetState.DELETED -> {
                Column(
                    modifier = Modifier.testTag("goal-sheet-deleted-banner"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        if (english) "Goal deleted" else "Цель удалена",
                        color = scheme.error,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = onest,
                    )
                    Text(
                        if (english) {
                            "It is hidden from active periods and can be restored anytime."
                        } else {
                            "Она скрыта из текущих сроков и её можно вернуть в любой момент."
                        },
                        color = scheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontFamily = onest,
                    )
                }
            }
        }
    }
}

/**
 * Draws the progress bar for a goal's period. The specialised week, month and year bars are used
 * only when the record's dates match GoalCalendar.standardPeriod for its start and period string.
 * Anything else, including an unrecognised period string, falls through to the ratio bar computed
 * from the record's own start and end.
 */
@Composable
fun GoalSheetPeriodBar(
    record: GoalRecord,
    currentDay: LocalDate,
    english: Boolean,
    palette: GoalsPalette,
) {
    val bounds = GoalCalendar.standardPeriod(record.start, record.period)
    // Both bounds must match. A "WEEK" goal whose end has been moved by even one day is no longer
    // standard, so it is drawn with the custom ratio bar.
    val standard = record.start == bounds.start && record.end == bounds.end
    val period = record.period
    // Both comparisons are strict. A goal ending today is not finished, and one starting today is
    // not future, so both of those cases show live progress.
    val finished = record.end < currentDay
    val future = record.start > currentDay
    when {
        period == "WEEK" && standard -> {
            // 8 marks every weekday as done, 0 marks none as reached yet.
            val todayIndex = when {
                finished -> 8
                future -> 0
                else -> GoalCalendar.weekDayIndex(currentDay)
            }
            val labels = GoalFormat.weekdays(english)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("goal-sheet-week-bar"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The label position is converted to a 1-based day and compared with todayIndex.
                // With todayIndex 3, days 1 and 2 are past, day 3 is today, and later days are
                // pending.
                labels.forEachIndexed { index, label ->
                    val day = index + 1
                    val isToday = day == todayIndex
                    val isPast = day < todayIndex
                    val base = Modifier.weight(1f)
                    Column(
                        modifier = base,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            label,
                            color = if (isToday) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 11.sp,
                            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = onest,
                            lineHeight = 14.sp,
                            maxLines = 1,
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(
                                    when {
                                        // isPast and isToday cannot both be true. Past segments
                                        // use trackDone, today's segment uses trackNow, and later
                                        // ones use the plain track colour.
                                        isPast -> palette.trackDone
                                        isToday -> palette.trackNow
                                        else -> palette.track
                                    },
                                ),
                        )
                    }
                }
            }
        }
        period == "MONTH" && standard -> {
            // For a current standard month, the fraction is computed from currentDay alone, not
            // from the record's bounds.
            val ratio = when {
                finished -> 1f
                future -> 0f
                else -> GoalCalendar.monthProgressFraction(currentDay)
            }
            MonthDotProgressBar(ratio, palette, "goal-sheet-month-bar")
        }
        // 13 fills every month segment, 0 leaves all empty.
        period == "YEAR" && standard -> YearSegmentsBar(
            when {
                // YearSegmentsBar receives a month index rather than a ratio. When the goal is in
                // progress, the value comes from GoalCalendar.currentMonthIndex(currentDay).
                finished -> 13
                future -> 0
                else -> GoalCalendar.currentMonthIndex(currentDay)
            },
            palette,
            "goal-sheet-year-bar",
        )
        else -> {
            // This branch reuses the month dot bar with its own test tag. Live progress comes from
            // GoalFormat.customPeriodProgress over the record's start and end.
            val ratio = when {
                finished -> 1f
                future -> 0f
                else -> GoalFormat.customPeriodProgress(record.start, record.end, currentDay)
            }
            MonthDotProgressBar(ratio, palette, "goal-sheet-custom-bar")
        }
    }
}

/**
 * Shows the editor's revision history in a scrollable dialog, which grows up to 380dp tall. Both
 * the close button and a dismiss request call onDismiss.
 */
@Composable
fun GoalHistoryDialog(
    g: PreviewGraph,
    editor: PersonalEditor,
    english: Boolean,
    onDismiss: () -> Unit,
) {
    // The state starts as null and is keyed on editor.id and editor.rev. It therefore reloads when
    // the editor or its revision changes; while loading, a "Reading…" text is shown.
    // goalRevisionTexts runs on Dispatchers.IO, so the disk or network work stays off the main
    // thread.
    val lines by produceState<List<String>?>(null, editor.id, editor.rev) {
        value = withContext(Dispatchers.IO) {
            goalRevisionTexts(g, editor, english)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("goal-history-close")) {
                Text(if (english) "Close" else "Закрыть")
            }
        },
        title = { Text(if (english) "Change history" else "История изменений") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("goal-history-list"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when {
                    // There are three cases: null means still loading, an empty list shows the "no
                    // synced revisions" message, and otherwise each line is shown. The !!
                    // operators are needed because a `by` delegated property cannot be smart-cast
                    // after the null check.
                    lines == null -> Text(
                        if (english) "Reading history…" else "Чтение истории…",
                    )
                    lines!!.isEmpty() -> Text(
                        if (english) "No synced revisions yet." else "Синхронизированных редакций пока нет.",
                    )
                    else -> lines!!.forEachIndexed { index, line ->
                        Text(line, style = MaterialTheme.typography.bodySmall)
                        // A divider is drawn after every entry except the last, so it only ever
                        // appears between two lines.
                        if (index < lines!!.lastIndex) HorizontalDivider()
                    }
                }
            }
        },
    )
}

/**
 * Compares the server version of a personal editor with the locally saved one, in a scrollable
 * dialog up to 360dp tall. The confirm button calls onApply; the dismiss button and any outside
 * dismissal call onDismiss.
 */
@Composable
fun GoalComparisonDialog(
    fresh: PersonalEditor,
    english: Boolean,
    inForm: Boolean,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (english) "Current state" else "Текущее состояние") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (english) "On server" else "На сервере",
                    style = MaterialTheme.typography.titleSmall,
                )
                // When canonicalBody is null, the local body is shown here too, so both sections
                // display the same description.
                Text(personalDescription(fresh.canonicalBody ?: fresh.body))
                Text(
                    if (english) "Saved locally" else "Сохранено локально",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(personalDescription(fresh.body))
                // inForm adds a note that the draft is kept. It also changes the dismiss button's
                // label below from "Close" to "Back to draft".
                if (inForm) {
                    Text(
                        if (english) "Your draft stays in the form." else "Ваш черновик остаётся в форме.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onApply, modifier = Modifier.testTag("goal-compare-apply")) {
                Text(if (english) "Apply my edit" else "Применить мою правку")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("goal-compare-dismiss")) {
                // Only the label changes with inForm. The button's action is onDismiss in both
                // cases.
                Text(
                    if (inForm) {
                        if (english) "Back to draft" else "Вернуться к черновику"
                    } else {
                        if (english) "Close" else "Закрыть"
                    },
                )
            }
        },
    )
}
