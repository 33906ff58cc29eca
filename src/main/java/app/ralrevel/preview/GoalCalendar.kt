/*
 * Works out calendar bounds for weeks (Monday to Sunday), months and years, and uses them to sort
 * goal records and story headers for a preview screen. classify is the centre: it computes the
 * bounds around the current day, puts each record into one bucket, sorts every bucket and finds
 * which goals already have a carry-over copy. It finds those copies by rebuilding the id that
 * carryOverId would give and looking for it among non-deleted records. Story headers match periods
 * through ISO date strings, and readyWeekStoryMap builds the lookup that groupPastGoals takes. The
 * object holds no state, so calls can come in any order.
 */
package app.ralrevel.preview

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

object GoalCalendar {
    /**
     * A period string other than WEEK, MONTH or YEAR gives a one-day range on the day itself. For
     * a Wednesday, WEEK moves back two days to Monday and ends six days after that, on Sunday.
     */
    fun standardPeriod(day: LocalDate, period: String): PeriodBounds = when (period) {
        "WEEK" -> {
            val start = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            PeriodBounds(start, start.plusDays(6))
        }
        "MONTH" -> PeriodBounds(day.withDayOfMonth(1), day.withDayOfMonth(day.lengthOfMonth()))
        "YEAR" -> PeriodBounds(day.withDayOfYear(1), day.withDayOfYear(day.lengthOfYear()))
        else -> PeriodBounds(day, day)
    }

    /**
     * Takes this week's Monday and steps back 7 days for the start and 1 day for the end, which
     * gives the whole previous Monday to Sunday week.
     */
    fun previousCalendarWeek(day: LocalDate): PeriodBounds {
        val thisWeek = standardPeriod(day, "WEEK")
        return PeriodBounds(thisWeek.start.minusDays(7), thisWeek.start.minusDays(1))
    }

    /**
     * Moves one day past the end of the current period and takes the standard period there, so
     * MONTH on any day of a month gives the whole following month. Other period strings give only
     * the next single day.
     */
    fun nextStandardPeriod(day: LocalDate, period: String): PeriodBounds {
        val bounds = standardPeriod(day, period)
        return when (period) {
            "WEEK", "MONTH", "YEAR" -> standardPeriod(bounds.end.plusDays(1), period)
            else -> PeriodBounds(day.plusDays(1), day.plusDays(1))
        }
    }

    /**
     * Does not count the current day, so on the last day of a period it returns 0 and on the day
     * before it returns 1. A negative gap is clamped to 0.
     */
    fun daysRemaining(currentDay: LocalDate, periodEnd: LocalDate): Int =
        kotlin.math.max(0, ChronoUnit.DAYS.between(currentDay, periodEnd).toInt())

    /**
     * Gives 0 when the start is today or already past, and a positive count only for starts still
     * ahead.
     */
    fun daysUntilStart(currentDay: LocalDate, periodStart: LocalDate): Int =
        kotlin.math.max(0, ChronoUnit.DAYS.between(currentDay, periodStart).toInt())

    /**
     * The order of these checks matters: deleted beats completed, and completed beats the date
     * checks. So a finished goal whose end has passed reports COMPLETED, not PAST_UNCLOSED.
     */
    fun sheetState(record: GoalRecord, currentDay: LocalDate): GoalSheetState = when {
        record.deleted -> GoalSheetState.DELETED
        record.completed -> GoalSheetState.COMPLETED
        record.start > currentDay -> GoalSheetState.FUTURE
        record.end < currentDay -> GoalSheetState.PAST_UNCLOSED
        else -> GoalSheetState.ACTIVE_OPEN
    }

    /**
     * Both goals that are running and goals that have already ended qualify, as long as their
     * start is not after the current day.
     */
    fun canCarryOver(record: GoalRecord, currentDay: LocalDate): Boolean =
        !record.deleted && !record.completed && record.start <= currentDay

    /**
     * Uses ISO numbering, with Monday as 1 and Sunday as 7.
     */
    fun weekDayIndex(day: LocalDate): Int = day.dayOfWeek.value

    // Position of the middle of the given day within its month, in [0, 1].
    fun monthProgressFraction(day: LocalDate): Float =
        ((day.dayOfMonth - 0.5f) / day.lengthOfMonth()).coerceIn(0f, 1f)

    /**
     * Month number from 1 to 12.
     */
    fun currentMonthIndex(day: LocalDate): Int = day.monthValue

    /**
     * Sort key that puts week goals before month and year goals when the dates are equal. Unknown
     * periods go last.
     */
    fun horizonRank(period: String): Int = when (period) {
        "WEEK" -> 0
        "MONTH" -> 1
        "YEAR" -> 2
        else -> 3
    }

    fun isCustomDates(
        start: LocalDate,
        end: LocalDate,
        period: String,
        referenceDay: LocalDate,
    ): Boolean {
        // The bounds are taken for referenceDay, not for the goal's own start. This fits active
        // goals, where referenceDay falls inside the goal.
        val standard = standardPeriod(referenceDay, period)
        return start != standard.start || end != standard.end
    }

    /**
     * The id is built only from the source id, the period and the target dates. The same
     * carry-over therefore always gives the same key, and classify uses this to find copies that
     * already exist.
     */
    fun carryOverId(sourceId: String, period: String, targetStart: LocalDate, targetEnd: LocalDate): String =
        importedId("goal-carry-v1:$sourceId:$period:$targetStart:$targetEnd")

    // An already-ended goal is carried into the current period, otherwise into the next one.
    fun carryOverSpec(source: GoalRecord, currentDay: LocalDate): CarryOverSpec {
        // A WEEK goal that ended last Sunday, checked on a Wednesday, gets this week's bounds. A
        // week goal that is still running gets next week's bounds.
        val bounds = if (source.end < currentDay) {
            standardPeriod(currentDay, source.period)
        } else {
            nextStandardPeriod(currentDay, source.period)
        }
        return CarryOverSpec(source.text, source.period, bounds.start, bounds.end, false)
    }

    fun classify(records: List<GoalRecord>, currentDay: LocalDate): GoalsSnapshot {
        val weekBounds = standardPeriod(currentDay, "WEEK")
        val monthBounds = standardPeriod(currentDay, "MONTH")
        val yearBounds = standardPeriod(currentDay, "YEAR")
        val prevWeekBounds = previousCalendarWeek(currentDay)

        val activeWeek = mutableListOf<GoalDisplayItem>()
        val activeMonth = mutableListOf<GoalDisplayItem>()
        val activeYear = mutableListOf<GoalDisplayItem>()
        val prevWeekAll = mutableListOf<GoalDisplayItem>()
        val future = mutableListOf<GoalDisplayItem>()
        val pastLive = mutableListOf<GoalDisplayItem>()
        val deleted = mutableListOf<GoalDisplayItem>()

        for (goal in records) {
            // Deleted goes first whatever the dates are. After that comes the inclusive active
            // range, then future starts. Anything left has ended.
            when {
                goal.deleted -> {
                    // Deleted and future goals are checked for custom dates against the standard
                    // period around their own start. Ended goals use their end instead.
                    val standard = standardPeriod(goal.start, goal.period)
                    deleted += GoalDisplayItem(goal, goal.start != standard.start || goal.end != standard.end)
                }
                goal.start <= currentDay && currentDay <= goal.end -> {
                    val customDates = isCustomDates(goal.start, goal.end, goal.period, currentDay)
                    val item = GoalDisplayItem(goal, customDates)
                    // Any period other than MONTH or YEAR, including unknown strings, goes into
                    // the week list.
                    when (goal.period) {
                        "MONTH" -> activeMonth += item
                        "YEAR" -> activeYear += item
                        else -> activeWeek += item
                    }
                }
                goal.start > currentDay -> {
                    val standard = standardPeriod(goal.start, goal.period)
                    future += GoalDisplayItem(goal, goal.start != standard.start || goal.end != standard.end)
                }
                else -> {
                    val standard = standardPeriod(goal.end, goal.period)
                    val item = GoalDisplayItem(goal, goal.start != standard.start || goal.end != standard.end)
                    pastLive += item
                    // Only WEEK goals whose end falls inside the previous calendar week are kept
                    // here. Completed ones stay in the list so they feed the done count.
                    if (goal.period == "WEEK" && goal.end >= prevWeekBounds.start && goal.end <= prevWeekBounds.end) {
                        prevWeekAll += item
                    }
                }
            }
        }

        val activeComparator = compareBy<GoalDisplayItem>({ it.start }, { it.end }, { it.id })
        activeWeek.sortWith(activeComparator)
        activeMonth.sortWith(activeComparator)
        activeYear.sortWith(activeComparator)
        // Only the goals that are not completed are shown as unclosed, with the latest end first.
        val prevWeekUnfinished = prevWeekAll.filter { !it.completed }.sortedWith(
            compareByDescending<GoalDisplayItem> { it.end }
                .thenByDescending { it.start }
                .thenBy { it.id },
        )
        // Planned goals come soonest first, and week goals come before longer ones when the start
        // dates are equal.
        future.sortWith(
            compareBy<GoalDisplayItem>({ it.start }, { horizonRank(it.period) }, { it.end }, { it.id }),
        )
        pastLive.sortWith(
            compareByDescending<GoalDisplayItem> { it.end }
                .thenByDescending { it.start }
                .thenBy { horizonRank(it.period) }
                .thenBy { it.id },
        )
        deleted.sortWith(
            compareByDescending<GoalDisplayItem> { it.end }
                .thenByDescending { it.start }
                .thenBy { it.id },
        )

        // Only non-deleted ids count. If a carry-over copy was deleted, its source is no longer
        // marked as carried.
        val effectiveIds = records.filter { !it.deleted }.mapTo(mutableSetOf()) { it.id }
        // Rebuilds each eligible goal's target period the same way carryOverSpec does. The goal
        // counts as carried only if a live record with that derived id exists.
        val carriedSourceIds = records
            .filter { canCarryOver(it, currentDay) }
            .filter { goal ->
                val spec = carryOverSpec(goal, currentDay)
                effectiveIds.contains(carryOverId(goal.id, spec.period, spec.start, spec.end))
            }
            .map { it.id }
            .toSet()
        // Keeps only the unfinished goals from last week that already have a live carry-over copy.
        val prevWeekCarried = prevWeekUnfinished.mapTo(mutableSetOf()) { it.id }
            .filter { carriedSourceIds.contains(it) }
            .toSet()

        return GoalsSnapshot(
            currentDay = currentDay,
            weekBounds = weekBounds,
            monthBounds = monthBounds,
            yearBounds = yearBounds,
            prevWeekBounds = prevWeekBounds,
            weekDaysRemaining = daysRemaining(currentDay, weekBounds.end),
            monthDaysRemaining = daysRemaining(currentDay, monthBounds.end),
            yearDaysRemaining = daysRemaining(currentDay, yearBounds.end),
            weekDayIndex = weekDayIndex(currentDay),
            monthProgress = monthProgressFraction(currentDay),
            currentMonthIndex = currentMonthIndex(currentDay),
            activeWeek = activeWeek,
            activeMonth = activeMonth,
            activeYear = activeYear,
            prevWeekAllCount = prevWeekAll.size,
            prevWeekDoneCount = prevWeekAll.count { it.completed },
            prevWeekUnclosed = prevWeekUnfinished,
            carriedPrevWeekIds = prevWeekCarried,
            carriedGoalIds = carriedSourceIds,
            plannedGoals = future,
            pastLiveGoals = pastLive,
            deletedGoals = deleted,
        )
    }

    /**
     * Matches dates as strings against the ISO form of LocalDate.toString. Among the matches, the
     * newest created value wins, with id breaking ties. Returns null when nothing matches.
     */
    fun findLatestReadyStoryId(
        period: String,
        bounds: PeriodBounds,
        stories: List<StoryHeader>,
    ): String? = stories
        .filter {
            it.period == period &&
                it.start == bounds.start.toString() &&
                it.end == bounds.end.toString() &&
                it.status == "readable" &&
                it.state == "READY"
        }
        .maxWithOrNull(compareBy<StoryHeader>({ it.created }, { it.id }))
        ?.id

    fun readyWeekStoryMap(weekStories: List<StoryHeader>): Map<PeriodBounds, String> {
        val grouped = weekStories
            .asSequence()
            .filter { it.period == "WEEK" && it.status == "readable" && it.state == "READY" }
            .mapNotNull { story ->
                val start = runCatching { LocalDate.parse(story.start) }.getOrNull() ?: return@mapNotNull null
                val end = runCatching { LocalDate.parse(story.end) }.getOrNull() ?: return@mapNotNull null
                PeriodBounds(start, end) to story
            }
            .groupBy({ it.first }, { it.second })
        // When several ready stories share the same week bounds, the one with the greatest created
        // value wins, with id as the tie-break, the same as in findLatestReadyStoryId.
        return grouped.mapNotNull { (bounds, stories) ->
            val latestId = stories.maxWithOrNull(compareBy<StoryHeader>({ it.created }, { it.id }))?.id
                ?: return@mapNotNull null
            bounds to latestId
        }.toMap()
    }

    fun groupPastGoals(
        pastLive: List<GoalDisplayItem>,
        filter: PastGoalFilter,
        readyWeekStoryByBounds: Map<PeriodBounds, String>,
    ): List<PastGoalGroup> {
        val scoped = when (filter) {
            PastGoalFilter.ALL -> pastLive
            PastGoalFilter.WEEK -> pastLive.filter { it.period == "WEEK" }
            PastGoalFilter.MONTH -> pastLive.filter { it.period == "MONTH" }
            PastGoalFilter.YEAR -> pastLive.filter { it.period == "YEAR" }
        }
        // Goals are grouped only when period, start and end are all equal. Groups are then ordered
        // with the latest end first, then the latest start, then the shorter horizon.
        return scoped
            .groupBy { Triple(it.period, it.start, it.end) }
            .map { (key, items) ->
                val (period, start, end) = key
                // False sorts before true, so unfinished goals come first in each group.
                val sorted = items.sortedWith(
                    compareBy<GoalDisplayItem> { it.completed }
                        .thenBy { it.id },
                )
                val bounds = PeriodBounds(start, end)
                // Only WEEK groups whose dates are exactly a Monday to Sunday week can link to a
                // ready story. Month, year and custom-range groups get null.
                val standard = if (period == "WEEK") standardPeriod(start, "WEEK") else null
                PastGoalGroup(
                    period = period,
                    start = start,
                    end = end,
                    items = sorted,
                    doneCount = sorted.count { it.completed },
                    readyStoryId = if (standard == bounds) readyWeekStoryByBounds[bounds] else null,
                )
            }
            .sortedWith(
                compareByDescending<PastGoalGroup> { it.end }
                    .thenByDescending { it.start }
                    .thenBy { horizonRank(it.period) },
            )
    }

    fun resolvePrevWeekStoryStatus(
        prevWeek: PeriodBounds,
        weekStories: List<StoryHeader>,
        viewedIds: Set<String>,
        preparingWeekRanges: Set<PeriodBounds>,
    ): PrevWeekStoryStatus {
        val readyId = findLatestReadyStoryId("WEEK", prevWeek, weekStories)
        // A ready story takes priority over a preparing range. An unviewed ready story still shows
        // READY_UNVIEWED even while that week is also being prepared.
        return when {
            readyId != null && viewedIds.contains(readyId) -> PrevWeekStoryStatus.READY_VIEWED
            readyId != null -> PrevWeekStoryStatus.READY_UNVIEWED
            preparingWeekRanges.contains(prevWeek) -> PrevWeekStoryStatus.PREPARING
            else -> PrevWeekStoryStatus.AVAILABLE
        }
    }
}
