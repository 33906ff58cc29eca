/*
 * Builds one day's totals for nutrition, sleep, steps and burned energy from the events that
 * overlap a day window. If any entry or measurement overlapping the window is not READY, it
 * returns a result with null values and complete set to false. Otherwise it sums the meal
 * nutrients and merges the sleep intervals. It reads steps through an interval sweep and copies
 * the energy figures from dayEnergy. The sweep cuts the window at every clipped event edge, keeps
 * one winning event per segment and prorates that event's value by the segment's share of its
 * duration.
 */
package app.ralrevel.preview.calc

import java.time.Duration
import java.time.Instant
import java.util.TreeMap
import java.util.TreeSet
import kotlin.math.roundToLong

data class DayTotals(
    val calories: Double?,
    val protein: Double?,
    val fat: Double?,
    val carbs: Double?,
    val steps: Long?,
    val sleepNanos: Long?,
    val burnedCalories: Double? = null,
    val stepsEstimated: Boolean = false,
    val burnedEstimated: Boolean = false,
    val restingCalories: Double? = null,
    val activityCalories: Double? = null,
    val restingSource: RestingEnergySource? = null,
    val walkingEstimate: WalkingEnergyEstimate? = null,
    val stepCoverage: StepEnergyCoverage? = null,
    val workoutCalories: Double? = null,
    val workoutCaloriesIncomplete: Boolean = false,
    val complete: Boolean = true,
) {
    /**
     * Activity minus workout, floored at zero, and null when activity is null: 300 activity with
     * 350 workout gives 0.
     */
    val nonWorkoutActivityCalories: Double?
        get() = activityCalories?.let { it - (workoutCalories ?: 0.0) }?.coerceAtLeast(0.0)
}

fun dayTotals(
    window: DayWindow,
    entries: List<LifeEvent>,
    measurements: List<LifeEvent>,
    profile: UserProfile? = null,
    now: Instant = window.end,
): DayTotals {
    // Entries sharing an id keep only their first copy, while measurements are not deduplicated
    // here.
    val windowEntries = entries.filter { it.overlaps(window) }.distinctBy { it.id }
    val relevant = windowEntries + measurements.filter { it.overlaps(window) }
    // Any event that is not yet ready leaves the day without totals.
    if (relevant.any { it.semanticState != EventSemanticState.READY }) {
        return DayTotals(
            calories = null,
            protein = null,
            fat = null,
            carbs = null,
            steps = null,
            sleepNanos = null,
            complete = false,
        )
    }
    // Only meals that start inside the window count, so a meal begun before the window start is
    // left out even if it overlaps.
    val nutrition = windowEntries
        .filter { it.kind == EventKind.MEAL && it.start >= window.start }
        .mapNotNull { it.meal }
    val sleep = windowEntries
        .filter { it.kind == EventKind.SLEEP && it.end != null }
        .sortedBy { it.start }
    // The cursor counts overlapping sleep only once: with a midnight start, 00:00–06:00 adds 6 h,
    // then 05:00–07:00 starts at 06:00 and adds 1 h, giving 7 h rather than 8.
    var sleepNanos = 0L
    var sleepCursor = window.start
    sleep.forEach { event ->
        val startInstant = maxOf(window.start, event.start, sleepCursor)
        val end = requireNotNull(event.end)
        val endInstant = minOf(window.end, end)
        if (endInstant > startInstant) sleepNanos += Duration.between(startInstant, endInstant).toNanos()
        sleepCursor = maxOf(sleepCursor, endInstant)
    }
    val (steps, stepsEstimated) = measurements.cumulative(window, EventKind.STEPS)
    val energy = dayEnergy(window, windowEntries, measurements, profile, now)
    // sleepNanos is null only when there are no sleep events, and it can be 0 when they add no
    // time inside the window.
    return DayTotals(
        calories = nutrition.nutrient { it.calories },
        protein = nutrition.nutrient { it.protein },
        fat = nutrition.nutrient { it.fat },
        carbs = nutrition.nutrient { it.carbs },
        steps = steps?.roundToLong(),
        sleepNanos = sleep.takeIf { it.isNotEmpty() }?.let { sleepNanos },
        burnedCalories = energy.calories,
        stepsEstimated = stepsEstimated,
        burnedEstimated = energy.estimated,
        restingCalories = energy.resting,
        activityCalories = energy.activity,
        restingSource = energy.restingSource,
        walkingEstimate = energy.walkingEstimate,
        stepCoverage = energy.stepCoverage,
        workoutCalories = energy.workout,
        workoutCaloriesIncomplete = energy.workoutIncomplete,
    )
}

private fun List<MealDetails>.nutrient(selector: (MealDetails) -> Double?): Double? {
    // The result is null when no meal supplies the value, instead of 0.
    return mapNotNull(selector).takeIf { it.isNotEmpty() }?.sum()
}

private fun List<LifeEvent>.cumulative(
    window: DayWindow,
    kind: EventKind,
): Pair<Double?, Boolean> {
    // A positive duration and a finite, non-negative value keep the later division by the event's
    // length well defined.
    val candidates = filter {
        it.kind == kind &&
            it.overlaps(window) &&
            it.end != null &&
            it.end > it.start &&
            it.measurement?.let { value -> value.isFinite() && value >= 0.0 } == true
    }.distinctBy { it.id }
    if (candidates.isEmpty()) return null to false

    // Boundaries are the event edges clipped to the window, the same instants used as keys in
    // edges.
    val boundaries = candidates
        .flatMap { listOf(maxOf(it.start, window.start), minOf(requireNotNull(it.end), window.end)) }
        .distinct()
        .sorted()
    // Each boundary lists the events that open (true) or close (false) there.
    val edges = TreeMap<Instant, MutableList<Pair<LifeEvent, Boolean>>>()
    candidates.forEach { event ->
        edges.getOrPut(maxOf(event.start, window.start)) { mutableListOf() }.add(event to true)
        edges.getOrPut(minOf(requireNotNull(event.end), window.end)) { mutableListOf() }.add(event to false)
    }
    // The first element of the set wins a segment: lowest source rank, then package name, then
    // shortest event, then latest update, then id.
    val compare = compareBy<LifeEvent> { HealthSourceNames.rank(it.source.packageName) }
        .thenBy { it.source.packageName.orEmpty() }
        .thenBy { Duration.between(it.start, requireNotNull(it.end)).toNanos() }
        .thenByDescending { it.updatedAt }
        .thenBy { it.id }
    val active = TreeSet(compare)
    var total = 0.0
    val counted = HashMap<LifeEvent, Long>()
    // Opening and closing events at `from` are applied before the segment is measured, so an event
    // ending there no longer competes.
    boundaries.zipWithNext().forEach { (from, to) ->
        edges[from].orEmpty().forEach { (event, opens) ->
            if (opens) active.add(event) else active.remove(event)
        }
        // A segment with no active event adds nothing.
        val selected = active.firstOrNull() ?: return@forEach
        val selectedNanos = Duration.between(selected.start, requireNotNull(selected.end)).toNanos()
        val segmentNanos = Duration.between(from, to).toNanos()
        // An event of 1000 steps over 2 h that wins a 30-minute segment adds 250.
        total += requireNotNull(selected.measurement) * segmentNanos.toDouble() / selectedNanos.toDouble()
        counted[selected] = (counted[selected] ?: 0L) + segmentNanos
    }
    // Steps are marked estimated when any winning event was counted for less than its full length,
    // either because the window clipped it or because a higher-ranked event took part of its span.
    val estimated = counted.any { (event, nanos) ->
        nanos < Duration.between(event.start, requireNotNull(event.end)).toNanos()
    }
    return total to estimated
}
