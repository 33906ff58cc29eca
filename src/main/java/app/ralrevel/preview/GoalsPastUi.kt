/*
 * Draws two goal sub-screens with Jetpack Compose: past goals grouped by period, and a flat list
 * of deleted goals. GoalsPastScreen shows a spinner until its GoalsScreenState is Loaded. It then
 * groups the snapshot's past live goals by the chosen PastGoalFilter through
 * GoalCalendar.groupPastGoals and lists filter chips, one PastPeriodGroupCard per group, and a
 * link to deleted goals. The caller supplies the filter, the week-story map and the screen state,
 * and every tap goes back through a callback, so this code keeps no state of its own. Both screens
 * share GoalsSubScreenTopBar, an optional error line, and labels chosen by the english flag.
 */
package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.CircularProgressIndicator
import java.time.LocalDate

/**
 * Stateless past-goals screen. The caller passes the selected filter in and receives changes
 * through onFilterChange, so the chips only change after the caller recomposes this screen with
 * the new value. readyWeekStoryByBounds maps a period's bounds to a story id, and groupPastGoals
 * uses it to attach a story link to a group.
 */
@Composable
fun GoalsPastScreen(
    screenState: GoalsScreenState,
    currentDay: LocalDate,
    filter: PastGoalFilter,
    readyWeekStoryByBounds: Map<PeriodBounds, String>,
    english: Boolean,
    localOnly: Boolean,
    palette: GoalsPalette,
    error: String?,
    bottomPadding: Dp,
    modifier: Modifier,
    onBack: () -> Unit,
    onFilterChange: (PastGoalFilter) -> Unit,
    onToggle: (GoalDisplayItem) -> Unit,
    onOpenGoal: (GoalDisplayItem) -> Unit,
    onOpenStory: (String) -> Unit,
    onOpenDeleted: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The value read from this CompositionLocal is passed down as the dark flag to every chip and
    // group card, so they all pick from the same dark or light colour set.
    val dayTimeline = LocalDayDark.current
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("goals-past-screen"),
    ) {
        GoalsSubScreenTopBar(
            title = if (english) "Past goals" else "Прошлые цели",
            backTag = "goals-past-back",
            english = english,
            onBack = onBack,
        )
        // The error line sits between the top bar and the content and shows in both the loading
        // and the loaded state. A null error removes it entirely, with no empty space left behind.
        if (error != null) {
            Text(
                text = error,
                color = colors.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("goals-past-error"),
            )
        }
        // Binding screenState to current lets the Loaded branch smart-cast and read snapshot.
        // Because this when is a statement, any state other than Loading or Loaded draws nothing
        // below the top bar.
        when (val current = screenState) {
            GoalsScreenState.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.5.dp,
                    )
                }
            }
            is GoalsScreenState.Loaded -> {
                // The grouping is cached and recomputed only when the past goals list, the filter
                // or the story map changes. currentDay is not a key, because the grouping call
                // does not use it; it only feeds the group titles later.
                val past = remember(
                    current.snapshot.pastLiveGoals,
                    filter,
                    readyWeekStoryByBounds,
                ) {
                    GoalCalendar.groupPastGoals(
                        pastLive = current.snapshot.pastLiveGoals,
                        filter = filter,
                        readyWeekStoryByBounds = readyWeekStoryByBounds,
                    )
                }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("goals-past-list"),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        end = 16.dp,
                        top = 4.dp,
                        bottom = bottomPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The fixed key keeps the chip row as a stable first item, so switching
                    // filters does not recreate it while the groups below change.
                    item(key = "past-filters") {
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("goals-past-filters"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The order of these pairs is the order of the chips. Each chip's test
                            // tag comes from the enum name, so the WEEK chip gets the tag
                            // goals-past-filter-WEEK.
                            listOf(
                                PastGoalFilter.ALL to if (english) "All" else "Все",
                                PastGoalFilter.WEEK to if (english) "Weeks" else "Недели",
                                PastGoalFilter.MONTH to if (english) "Months" else "Месяцы",
                                PastGoalFilter.YEAR to if (english) "Years" else "Годы",
                            ).forEach { (value, label) ->
                                PastFilterChip(
                                    label = label,
                                    selected = filter == value,
                                    dark = dayTimeline,
                                    palette = palette,
                                    tag = "goals-past-filter-${value.name}",
                                    onClick = { onFilterChange(value) },
                                )
                            }
                        }
                    }
                    // The message depends on why the list is empty. With no finished goals at all
                    // the user sees "No finished goals yet". If goals exist but the current filter
                    // excludes them all, for example YEAR with only weekly goals, the user sees
                    // the horizon message instead.
                    if (past.isEmpty()) {
                        item(key = "past-empty") {
                            Text(
                                text = when {
                                    current.snapshot.pastLiveGoals.isEmpty() ->
                                        if (english) "No finished goals yet" else "Завершившихся целей пока нет"
                                    else ->
                                        if (english) "No past goals in this horizon" else "В этом горизонте прошлых целей нет"
                                },
                                color = colors.onSurfaceVariant,
                                fontFamily = onest,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .padding(vertical = 8.dp)
                                    .testTag("goals-past-empty"),
                            )
                        }
                    }
                    // Each group's key joins its period, start and end. LazyColumn rejects
                    // duplicate keys, so the grouping must return at most one group for any given
                    // period and bounds.
                    items(
                        count = past.size,
                        key = { index ->
                            val group = past[index]
                            "${group.period}:${group.start}:${group.end}"
                        },
                    ) { index ->
                        PastPeriodGroupCard(
                            group = past[index],
                            date = currentDay,
                            english = english,
                            localOnly = localOnly,
                            dark = dayTimeline,
                            palette = palette,
                            onToggle = onToggle,
                            onOpenGoal = onOpenGoal,
                            onOpenStory = onOpenStory,
                        )
                    }
                    // The deleted-goals link appears only when the snapshot holds at least one
                    // deleted goal. It is the last item, after every group, and the empty message
                    // does not hide it.
                    if (current.snapshot.deletedGoals.isNotEmpty()) {
                        item(key = "deleted-entry") {
                            // Surface with onClick makes the whole card one clickable target.
                            // heightIn(min = 48.dp) keeps that target at least 48dp tall even when
                            // the text is short.
                            Surface(
                                onClick = onOpenDeleted,
                                shape = RoundedCornerShape(16.dp),
                                color = palette.cardBg,
                                border = BorderStroke(1.dp, palette.cardBorder),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .testTag("goals-open-deleted"),
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(start = 14.dp, end = 10.dp, top = 12.dp, bottom = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.DeleteOutline,
                                        contentDescription = null,
                                        tint = colors.onSurfaceVariant,
                                        modifier = Modifier.size(20.dp),
                                    )
                                    // weight(1f) lets the label take the leftover width, which
                                    // pushes the count and the chevron to the end of the row.
                                    Text(
                                        text = if (english) "Deleted goals" else "Удалённые цели",
                                        color = colors.onSurface,
                                        fontFamily = onest,
                                        fontSize = 15.sp,
                                        lineHeight = 22.sp,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Shows the raw number of deleted goals with no localisation
                                    // or formatting, so five deleted goals show as 5.
                                    Text(
                                        text = current.snapshot.deletedGoals.size.toString(),
                                        color = colors.onSurfaceVariant,
                                        fontFamily = onest,
                                        fontSize = 13.sp,
                                        modifier = Modifier.testTag("goals-deleted-count"),
                                    )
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
                }
            }
        }
    }
}

/**
 * Filter chip that acts as one option in a single-choice group. The selected state is exposed to
 * accessibility services, and the chip has the RadioButton role, so screen readers announce which
 * horizon is active.
 */
@Composable
private fun PastFilterChip(
    label: String,
    selected: Boolean,
    dark: Boolean,
    palette: GoalsPalette,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Three cases set the background. A selected chip uses a fixed dark green in dark mode and a
    // fixed light green otherwise, and an unselected chip blends in with the palette's card
    // background.
    val background = when {
        selected && dark -> Color(0xFF2D5341)
        selected -> Color(0xFFCFE9D6)
        else -> palette.cardBg
    }
    // The selected chip gets a thicker 1.5dp border in the palette's highlight colour. Other chips
    // get a 1dp outline border.
    val border = when {
        selected -> BorderStroke(1.5.dp, palette.trackNow)
        else -> BorderStroke(1.dp, palette.outlineBorder)
    }
    // The text colour pairs with the background chosen above. Dark-mode selection uses light text,
    // and light-mode selection uses dark green text.
    val textColor = when {
        selected && dark -> Color(0xFFECF1E9)
        selected -> Color(0xFF0F2E20)
        else -> colors.onSurface
    }
    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // shape. The border is drawn with the same 18dp shape. clickable comes before padding, so the
    // padding area also responds to taps, and heightIn keeps the tap target at least 36dp tall.
    Box(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .border(border, RoundedCornerShape(18.dp))
            .semantics { this.selected = selected }
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // A bold weight marks the selected chip even where the colour difference is hard to see.
        // maxLines = 1 keeps each chip on a single line inside the wrapping FlowRow.
        Text(
            text = label,
            color = textColor,
            fontFamily = onest,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Card for one past period. A tinted header shows the period title, the horizon label and the
 * done-to-total ratio. Below it come one row per goal and, when the group has a ready story id, a
 * link to that week's story. The card does not change any goals itself: toggling, opening a goal
 * and opening a story all go through the callbacks.
 */
@Composable
internal fun PastPeriodGroupCard(
    group: PastGoalGroup,
    date: LocalDate,
    english: Boolean,
    localOnly: Boolean,
    dark: Boolean,
    palette: GoalsPalette,
    onToggle: (GoalDisplayItem) -> Unit,
    onOpenGoal: (GoalDisplayItem) -> Unit,
    onOpenStory: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The header tint is a fixed colour per mode and is not taken from the palette.
    val accent = Color(if (dark) 0xFF24493A else 0xFFE7F1E8)
    // The count uses the highlight colour only when every goal in the group is done. For example,
    // 3 of 3 is highlighted and 2 of 3 is not. The isNotEmpty check stops an empty group, where 0
    // equals 0, from counting as complete.
    val countTint = when {
        group.doneCount == group.items.size && group.items.isNotEmpty() -> palette.trackNow
        else -> colors.onSurfaceVariant
    }
    // The test tag embeds the period and both bounds, matching the list key used in
    // GoalsPastScreen, so tests can find a specific group.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = palette.cardBg,
        border = BorderStroke(1.dp, palette.cardBorder),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("past-group-${group.period}-${group.start}_${group.end}"),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(accent)
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // The title is built from the group's period and bounds relative to
                    // currentDay, so the same group can get a different title as the current day
                    // moves on.
                    Text(
                        text = GoalFormat.pastGroupTitle(
                            period = group.period,
                            start = group.start,
                            end = group.end,
                            currentDay = date,
                            english = english,
                        ),
                        color = if (dark) Color(0xFFECF1E9) else Color(0xFF1C2B24),
                        fontFamily = onest,
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        text = GoalFormat.pastGroupHorizonLabel(group.period, english),
                        color = if (dark) Color(0xFFB4CBBC) else Color(0xFF55635B),
                        fontFamily = onest,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
                // The ratio text uses the same done count and item count as the tint check above.
                Text(
                    text = GoalFormat.ratio(group.doneCount, group.items.size, english),
                    color = countTint,
                    fontFamily = onest,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    modifier = Modifier.testTag(
                        "past-group-count-${group.period}-${group.start}_${group.end}",
                    ),
                )
            }
            // A divider goes only before the second and later rows, so the header never gets a
            // stray line under it and a single-goal card has no divider at all.
            group.items.forEachIndexed { index, item ->
                if (index > 0) {
                    HorizontalDivider(color = palette.cardBorder)
                }
                // The subtitle comes from each goal's status and the localOnly flag. The progress
                // bar is turned off for past goals. Each row's actions capture its own item.
                GoalListRow(
                    item,
                    null,
                    subtitleText = GoalFormat.localStatusLabel(item.status, localOnly, english),
                    showProgressBar = false,
                    english = english,
                    palette = palette,
                    onToggleDone = { onToggle(item) },
                    onOpen = { onOpenGoal(item) },
                )
            }
            // The story row is shown only when the group carries a story id, and a divider
            // separates it from the last goal row. Its test tag uses only the bounds, not the
            // period.
            group.readyStoryId?.let { storyId ->
                HorizontalDivider(color = palette.cardBorder)
                // The whole row is the tap target, at least 48dp tall, and it passes the story id
                // to onOpenStory.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button) { onOpenStory(storyId) }
                        .padding(start = 16.dp, end = 12.dp, top = 12.dp, bottom = 12.dp)
                        .testTag("past-group-story-${group.start}_${group.end}"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.AutoStories,
                        contentDescription = null,
                        tint = palette.trackNow,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(
                        text = if (english) "Week story" else "История недели",
                        color = colors.onSurface,
                        fontFamily = onest,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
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
}

/**
 * Flat list of deleted goals with the same top bar and error line as the past screen. Rows get an
 * open action but no toggle action, so the user can open a deleted goal from here but not mark it
 * done.
 */
@Composable
fun GoalsDeletedScreen(
    deletedGoals: List<GoalDisplayItem>,
    currentDay: LocalDate,
    english: Boolean,
    localOnly: Boolean,
    palette: GoalsPalette,
    error: String?,
    bottomPadding: Dp,
    modifier: Modifier,
    onBack: () -> Unit,
    onOpenGoal: (GoalDisplayItem) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("goals-deleted-screen"),
    ) {
        GoalsSubScreenTopBar(
            title = if (english) "Deleted goals" else "Удалённые цели",
            backTag = "goals-deleted-back",
            english = english,
            onBack = onBack,
        )
        if (error != null) {
            Text(
                text = error,
                color = colors.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("goals-deleted-list"),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = 4.dp,
                bottom = bottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An empty list shows a single message item instead of rows, so the list never appears
            // completely blank.
            if (deletedGoals.isEmpty()) {
                item(key = "deleted-empty") {
                    Text(
                        text = if (english) "No deleted goals" else "Удалённых целей нет",
                        color = colors.onSurfaceVariant,
                        fontFamily = onest,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .testTag("goals-deleted-empty"),
                    )
                }
            } else {
                // Rows are keyed by goal id, so ids must be unique within deletedGoals or
                // LazyColumn rejects the keys. Both the item and its open callback read
                // deletedGoals at the same index.
                items(
                    count = deletedGoals.size,
                    key = { index -> deletedGoals[index].id },
                ) { index ->
                    GoalListRow(
                        item = deletedGoals[index],
                        subtitleText = null,
                        showProgressBar = false,
                        english = english,
                        palette = palette,
                        onOpen = { onOpenGoal(deletedGoals[index]) },
                    )
                }
            }
        }
    }
}

/**
 * Shared 56dp header for both sub-screens. It has a back button with a localised content
 * description and a title marked as a heading. backTag gives each screen its own test tag for the
 * back button.
 */
@Composable
private fun GoalsSubScreenTopBar(
    title: String,
    backTag: String,
    english: Boolean,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(start = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A 44dp button with a 20dp icon gives a larger tap area than the icon itself.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .size(44.dp)
                .testTag(backTag),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = if (english) "Back" else "Назад",
                modifier = Modifier.size(20.dp),
            )
        }
        // weight(1f) lets the title fill the width after the back button, and the heading
        // semantics let screen readers jump straight to it.
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = onest,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 26.sp,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
        )
    }
}
