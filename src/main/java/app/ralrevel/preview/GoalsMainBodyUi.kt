/*
 * Renders the goals screen body: a header, an optional error line, then either a loading spinner
 * or a lazy list of goal cards built from a loaded snapshot. GoalsMainBody keeps no state of its
 * own. Every value arrives as a parameter, and every user action goes back out through the
 * callbacks. onAddGoal receives a horizon string ("WEEK", "MONTH" or "YEAR") and a prefill text.
 * In the Loaded branch the list order is fixed: week hero, optional examples, previous-week
 * section, month card, year card, then planned goals.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Both language choices come from the english flag alone: each visible label is picked inline,
 * with the Russian text as the fallback when english is false.
 */
@Composable
fun GoalsMainBody(
    screenState: GoalsScreenState,
    currentDay: LocalDate,
    prevWeekStoryStatus: PrevWeekStoryStatus,
    carryingIds: Set<String>,
    error: String?,
    english: Boolean,
    localOnly: Boolean,
    palette: GoalsPalette,
    bottomPadding: Dp,
    modifier: Modifier,
    onPast: () -> Unit,
    onToggle: (GoalDisplayItem) -> Unit,
    onOpenGoal: (GoalDisplayItem) -> Unit,
    onCarryOver: (GoalDisplayItem) -> Unit,
    onAddGoal: (String, String) -> Unit,
    onAssistant: () -> Unit,
    onPrevWeekStory: () -> Unit,
) {
    // This nullable snapshot exists only for the header, which is drawn in every state; it is null
    // unless the state is Loaded.
    val snapshot = (screenState as? GoalsScreenState.Loaded)?.snapshot
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("goals-screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // While loading, snapshot is null and `== true` turns that null into false, so the past
        // entry point stays hidden until data arrives.
        GoalsHeader(
            date = currentDay,
            hasPast = snapshot?.hasPastOrDeleted == true,
            english = english,
            palette = palette,
            onPast = onPast,
        )
        // The error sits above whichever branch follows, so a message can show together with the
        // spinner or together with the loaded list.
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("goals-error"),
            )
        }
        // Only Loading and Loaded produce content below the header and error line.
        when (screenState) {
            // The box fills the space left under the header and centers a small spinner with its
            // label.
            GoalsScreenState.Loading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("goals-loading"),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.5.dp,
                    )
                    Text(
                        if (english) "Loading goals…" else "Загрузка целей…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            is GoalsScreenState.Loaded -> {
                // Inside this branch the smart cast gives a non-null snapshot, so the list items
                // below read from value without null checks.
                val value = screenState.snapshot
                // The horizontal padding is fixed. The bottom inset comes from the caller, so the
                // last card can scroll clear of whatever space the caller reserves.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("goals-list"),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 2.dp,
                        end = 16.dp,
                        bottom = bottomPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each section has a stable string key, so Compose can keep per-item state
                    // when optional sections appear or disappear between snapshots.
                    item(key = "week-hero") {
                        // Adding from the hero calls onAddGoal with "WEEK" and an empty prefill.
                        // Toggle and open reuse the shared callbacks unchanged.
                        WeekHeroCard(
                            snapshot = value,
                            english = english,
                            localOnly = localOnly,
                            palette = palette,
                            onToggle = onToggle,
                            onOpenTask = onOpenGoal,
                            onAdd = { onAddGoal("WEEK", "") },
                            onAssistant = onAssistant,
                        )
                    }
                    // The examples block is added only when the hero reports ALL_EMPTY. Choosing
                    // an example calls onAddGoal("WEEK", text), so the example text becomes the
                    // prefill of a new week goal.
                    if (value.weekHeroMode == WeekHeroMode.ALL_EMPTY) {
                        item(key = "examples") {
                            GoalExamplesBlock(
                                english = english,
                                palette = palette,
                                onUse = { text -> onAddGoal("WEEK", text) },
                            )
                        }
                    }
                    // The snapshot decides how the previous week appears: one combined summary
                    // card, one warning card per unclosed goal, or no items at all.
                    when (value.prevWeekDisplayMode) {
                        // The summary card gets the whole snapshot plus the caller's story status
                        // and carryingIds, and opens stories through onPrevWeekStory.
                        PrevWeekDisplayMode.COMBINED_SUMMARY -> item(key = "prev-week-summary") {
                            PrevWeekSummaryCard(
                                snapshot = value,
                                storyStatus = prevWeekStoryStatus,
                                carryingIds = carryingIds,
                                english = english,
                                localOnly = localOnly,
                                palette = palette,
                                onToggle = onToggle,
                                onOpen = onOpenGoal,
                                onCarryOver = onCarryOver,
                                onStories = onPrevWeekStory,
                            )
                        }

                        PrevWeekDisplayMode.INDIVIDUAL_CARDS -> {
                            // Keys are the goal id with a "prev-" prefix, so they cannot clash
                            // with the fixed section keys. Ids in prevWeekUnclosed must be
                            // distinct, because LazyColumn requires unique keys.
                            items(value.prevWeekUnclosed.size, key = { "prev-${value.prevWeekUnclosed[it].id}" }) { index ->
                                val item = value.prevWeekUnclosed[index]
                                // carrying checks the caller's carryingIds, while carried checks
                                // the snapshot's carriedPrevWeekIds. Each callback is wrapped to
                                // bind this item, so the card's own lambdas take no arguments.
                                PrevWeekWarningCard(
                                    item = item,
                                    carrying = item.id in carryingIds,
                                    carried = item.id in value.carriedPrevWeekIds,
                                    english = english,
                                    localOnly = localOnly,
                                    palette = palette,
                                    onToggle = { onToggle(item) },
                                    onOpen = { onOpenGoal(item) },
                                    onCarryOver = { onCarryOver(item) },
                                )
                            }
                        }
                        // NONE adds nothing, so the month card follows straight after the hero or
                        // the examples.
                        PrevWeekDisplayMode.NONE -> Unit
                    }
                    // For the month card, the subtitle is built from the current day and
                    // monthDaysRemaining. Adding from it or from its empty state calls
                    // onAddGoal("MONTH", "").
                    item(key = "month-card") {
                        HorizonCompactCard(
                            title = if (english) "Month" else "Месяц",
                            subtitle = GoalFormat.monthSubtitle(
                                currentDay,
                                value.monthDaysRemaining,
                                english,
                            ),
                            items = value.activeMonth,
                            doneCount = value.activeMonthDoneCount,
                            isYear = false,
                            monthProgress = value.monthProgress,
                            currentMonthIndex = value.currentMonthIndex,
                            currentDay = currentDay,
                            english = english,
                            localOnly = localOnly,
                            emptyLabel = if (english) "Set a goal for the month" else "Поставить цель на месяц",
                            emptyTag = "goals-month-add-empty",
                            cardTag = "goals-month-card",
                            palette = palette,
                            onToggle = onToggle,
                            onOpen = onOpenGoal,
                            onAdd = { onAddGoal("MONTH", "") },
                        )
                    }
                    item(key = "year-card") {
                        // The year card receives the same monthProgress and currentMonthIndex as
                        // the month card. Only isYear = true, the year counts and the tags set it
                        // apart, and adding calls onAddGoal("YEAR", "").
                        HorizonCompactCard(
                            title = if (english) "Year" else "Год",
                            subtitle = GoalFormat.yearSubtitle(
                                currentDay,
                                value.yearDaysRemaining,
                                english,
                            ),
                            items = value.activeYear,
                            doneCount = value.activeYearDoneCount,
                            isYear = true,
                            monthProgress = value.monthProgress,
                            currentMonthIndex = value.currentMonthIndex,
                            currentDay = currentDay,
                            english = english,
                            localOnly = localOnly,
                            emptyLabel = if (english) "Set a goal for the year" else "Поставить цель на год",
                            emptyTag = "goals-year-add-empty",
                            cardTag = "goals-year-card",
                            palette = palette,
                            onToggle = onToggle,
                            onOpen = onOpenGoal,
                            onAdd = { onAddGoal("YEAR", "") },
                        )
                    }
                    // The planned card is added only when there is at least one planned goal.
                    // Unlike the horizon cards, it gets no add callback, so it offers toggle and
                    // open only.
                    if (value.plannedGoals.isNotEmpty()) {
                        item(key = "planned-card") {
                            PlannedGoalsCard(
                                items = value.plannedGoals,
                                currentDay = currentDay,
                                english = english,
                                localOnly = localOnly,
                                palette = palette,
                                onToggle = onToggle,
                                onOpen = onOpenGoal,
                            )
                        }
                    }
                }
            }
        }
    }
}
