/*
 * Holds one computed view of goal state, with period bounds, active goals per week, month and
 * year, and previous-week carry-over data. The derived values below are set once in the
 * constructor from these fields, so a copy with changed lists recomputes them.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class GoalsSnapshot(
    // 時間基準
    val currentDay: LocalDate,
    val weekBounds: PeriodBounds,
    val monthBounds: PeriodBounds,
    val yearBounds: PeriodBounds,
    val prevWeekBounds: PeriodBounds,
    val weekDaysRemaining: Int,
    val monthDaysRemaining: Int,
    val yearDaysRemaining: Int,
    val weekDayIndex: Int,
    val monthProgress: Float,
    val currentMonthIndex: Int,
    // アクティブ目標
    val activeWeek: List<GoalDisplayItem>,
    val activeMonth: List<GoalDisplayItem>,
    val activeYear: List<GoalDisplayItem>,
    // 先週
    val prevWeekAllCount: Int,
    val prevWeekDoneCount: Int,
    val prevWeekUnclosed: List<GoalDisplayItem>,
    val carriedPrevWeekIds: Set<String>,
    val carriedGoalIds: Set<String>,
    val plannedGoals: List<GoalDisplayItem>,
    val pastLiveGoals: List<GoalDisplayItem>,
    val deletedGoals: List<GoalDisplayItem>
) {
    // 導出プロパティ
    val activeWeekDoneCount: Int = activeWeek.count { it.completed }
    val activeMonthDoneCount: Int = activeMonth.count { it.completed }
    val activeYearDoneCount: Int = activeYear.count { it.completed }

    /**
     * Branch order matters: ALL_EMPTY needs all five lists empty, so an empty week with one
     * planned goal falls through to NEW_WEEK_EMPTY.
     */
    val weekHeroMode: WeekHeroMode = when {
        activeWeek.isEmpty()
            && activeMonth.isEmpty()
            && activeYear.isEmpty()
            && prevWeekUnclosed.isEmpty()
            && plannedGoals.isEmpty() -> WeekHeroMode.ALL_EMPTY
        activeWeek.isEmpty() -> WeekHeroMode.NEW_WEEK_EMPTY
        // Reached only with a non-empty week, so all() cannot be vacuously true here.
        activeWeek.all { it.completed } -> WeekHeroMode.ALL_DONE
        else -> WeekHeroMode.ACTIVE
    }

    /**
     * Unclosed previous-week goals are grouped into one summary when the current week has nothing,
     * and shown as separate cards otherwise.
     */
    val prevWeekDisplayMode: PrevWeekDisplayMode = when {
        prevWeekUnclosed.isEmpty() -> PrevWeekDisplayMode.NONE
        activeWeek.isEmpty() -> PrevWeekDisplayMode.COMBINED_SUMMARY
        else -> PrevWeekDisplayMode.INDIVIDUAL_CARDS
    }

    val hasPastOrDeleted: Boolean = pastLiveGoals.isNotEmpty() || deletedGoals.isNotEmpty()
}
