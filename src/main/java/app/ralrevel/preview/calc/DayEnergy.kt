/*
 * Computes one local day's energy by sweeping through slices bounded by every clipped start and
 * end of the calorie, step and exercise records. dayEnergy picks a daily resting rate and turns
 * the records into start and stop markers. In each slice it reads the top-ranked open record of
 * each kind from sorted sets ordered by source priority. Each slice prorates resting energy, takes
 * active energy from a total reading, an active reading or a manual workout, and lets a step-based
 * walking estimate win outside exercise when it is larger.
 */
package app.ralrevel.preview.calc

import java.time.Duration
import java.time.Instant
import java.time.Period

/**
 * Energy accounting for one local day, with its resting, activity and workout components where
 * known.
 */
data class DayEnergy(
    val calories: Double?,
    val estimated: Boolean,
    val resting: Double? = null,
    val activity: Double? = null,
    val restingSource: RestingEnergySource? = null,
    val walkingEstimate: WalkingEnergyEstimate? = null,
    val stepCoverage: StepEnergyCoverage? = null,
    val workout: Double? = null,
    val workoutIncomplete: Boolean = false,
)

fun dayEnergy(
    window: DayWindow,
    entries: List<LifeEvent>,
    measurements: List<LifeEvent>,
    profile: UserProfile?,
    now: Instant,
): DayEnergy {
    /**
     * Only the part of the day up to now is counted. A day that has not begun yields null calories
     * and no estimate flag.
     */
    val observedEnd = minOf(window.end, now)
    if (observedEnd <= window.start) {
        return DayEnergy(
            calories = null,
            estimated = false,
        )
    }

    /**
     * Duplicates by id keep the first copy, and records without an end count as instants at their
     * start.
     */
    val windowMeasurements =
        measurements
            .distinctBy { it.id }
            .filter { !it.deleted }
            .filter { it.start < observedEnd && (it.end ?: it.start) >= window.start }
    /**
     * Searches all measurements, not just this window, so the latest positive BMR at or before
     * observedEnd carries over from earlier days.
     */
    val dailyBmr =
        measurements
            .filter {
                !it.deleted &&
                    it.kind == EventKind.BASAL_METABOLIC_RATE &&
                    it.start <= observedEnd &&
                    it.measurement?.isFinite() == true &&
                    it.measurement > 0.0
            }
            .maxByOrNull(LifeEvent::start)
            ?.measurement
    val profileResting = profile?.restingCalories(window.day)
    /**
     * Counts as adult when there is no profile or no birth date. Someone who turns 18 the day
     * after window.day is a minor.
     */
    val adult = profile?.birthDate?.let { Period.between(it, window.day).years >= 18 } != false
    // Minors get no reference value when neither a measurement nor a profile estimate exists.
    val resolvedRestingPerDay =
        dailyBmr
            ?: profileResting
            ?: if (adult) 2_000.0 else null
    val restingSource =
        when {
            dailyBmr != null -> RestingEnergySource.HEALTH_CONNECT
            profileResting != null -> RestingEnergySource.PROFILE
            resolvedRestingPerDay != null -> RestingEnergySource.REFERENCE
            else -> null
        }
    /**
     * A positive span is required because portionEnergy divides by the record's duration.
     */
    val activeEvents =
        windowMeasurements
            .filter { it.kind == EventKind.TOTAL_CALORIES || it.kind == EventKind.ACTIVE_CALORIES }
            .filter { it.end != null && it.end > it.start && it.measurement?.isFinite() == true && it.measurement >= 0.0 }
    val stepEvents =
        windowMeasurements
            .filter { it.kind == EventKind.STEPS && it.end != null && it.end > it.start && it.measurement?.isFinite() == true && it.measurement >= 0.0 }
    val healthExerciseEvents =
        entries
            .distinctBy { it.id }
            .filter { it.kind == EventKind.EXERCISE && !it.deleted }
            .filter { it.start < observedEnd && (it.end ?: observedEnd) > window.start }
            .filter { it.end == null || it.end > it.start }

    // Each event opens at its clipped start and closes at its clipped end.
    data class PortionEvent(val event: LifeEvent, val isStart: Boolean)
    /**
     * A record that touches the window only at its start gets both markers on one instant. Start
     * precedes stop in the grouped list, so the record is added and removed before the slice is
     * read.
     */
    val portions =
        (activeEvents + stepEvents + healthExerciseEvents)
            .flatMap { event ->
                val start = maxOf(window.start, event.start)
                val end = minOf(observedEnd, event.end ?: observedEnd)
                listOf(PortionEvent(event, true) to start, PortionEvent(event, false) to end)
            }
            .groupBy({ it.second }, { it.first })
    /**
     * window.start and observedEnd are always slice bounds, so the slices cover the observed span
     * without gaps.
     */
    val schedule = (listOf(window.start, observedEnd) + portions.keys).distinct().sorted()

    /**
     * Ranks by lower source rank, then package name, shorter duration, newer update and finally
     * id, so records with distinct ids never compare equal and remove finds the same element.
     * Exercises lacking an end never enter exerciseHeap, so the duration here always has an end.
     */
    val priority =
        compareBy<LifeEvent> { HealthSourceNames.rank(it.source.packageName) }
            .thenBy { it.source.packageName.orEmpty() }
            .thenBy { java.time.Duration.between(it.start, it.end).toNanos() }
            .thenByDescending(LifeEvent::updatedAt)
            .thenBy(LifeEvent::id)
    val totalHeap = sortedSetOf(priority)
    val activeHeap = sortedSetOf(priority)
    val stepHeap = sortedSetOf(priority)
    val exerciseHeap = sortedSetOf(priority)
    /**
     * Counts the open exercise entries, with or without calories.
     */
    var exerciseActive = 0

    var hasTotal = false
    var restingTotal = 0.0
    var activeTotal = 0.0
    var hasActive = false
    var exerciseTotal = 0.0
    var hasExerciseCalories = false
    var unestimatedExerciseDuration = false
    var stepTotal = 0.0
    var stepEnergyTotal = 0.0
    var coveredSteps = 0.0
    var exerciseSteps = 0.0
    var estimated = false

    schedule.zipWithNext().forEach { (start, end) ->
        portions[start].orEmpty().forEach { portion ->
            when (portion.event.kind) {
                EventKind.TOTAL_CALORIES ->
                    if (portion.isStart) totalHeap.add(portion.event) else totalHeap.remove(portion.event)
                EventKind.ACTIVE_CALORIES ->
                    if (portion.isStart) activeHeap.add(portion.event) else activeHeap.remove(portion.event)
                EventKind.STEPS ->
                    if (portion.isStart) stepHeap.add(portion.event) else stepHeap.remove(portion.event)
                EventKind.EXERCISE -> {
                    exerciseActive += if (portion.isStart) 1 else -1
                    val manualEnergy =
                        portion.event.manualWorkout?.calories?.takeIf {
                            it.isFinite() && it >= 0.0
                        }
                    if (manualEnergy != null && portion.event.end != null) {
                        if (portion.isStart) exerciseHeap.add(portion.event)
                        else exerciseHeap.remove(portion.event)
                    }
                }
                else -> Unit
            }
        }
        val totalEvent = totalHeap.firstOrNull()
        // For example, a 6-hour slice gives 0.25, so a rate of 2,000 per day adds 500 of resting
        // energy.
        val dayFraction = Duration.between(start, end).toNanos() / 86_400_000_000_000.0
        val resting = resolvedRestingPerDay?.let { it * dayFraction }
        val activeEvent = activeHeap.firstOrNull()
        val stepEvent = stepHeap.firstOrNull()
        // Steps are prorated: 1,000 steps over 2 hours give 250 in a 30-minute slice.
        val steps = stepEvent?.let { portionEnergy(it, start, end, requireNotNull(it.measurement)) } ?: 0.0
        // A total reading only counts when it covers at least the resting energy of its span.
        val healthOwnsActive =
            totalEvent != null &&
                (resolvedRestingPerDay == null ||
                    requireNotNull(totalEvent.measurement) >=
                    resolvedRestingPerDay * Duration.between(totalEvent.start, totalEvent.end).toNanos() / 86_400_000_000_000.0)
        // With an accepted total reading, activity is its share minus resting, floored at zero.
        // For example, 1,200 over 12 hours at 2,000 per day gives 100 per hour minus about 83.3
        // resting, so about 16.7. Otherwise an active reading, then a manual workout, is prorated.
        val exerciseCalories =
            when {
                healthOwnsActive -> {
                    val event = requireNotNull(totalEvent)
                    val fullActiveCalories = portionEnergy(event, start, end, requireNotNull(event.measurement))
                    (fullActiveCalories - (resting ?: 0.0)).coerceAtLeast(0.0)
                }
                activeEvent != null ->
                    portionEnergy(activeEvent, start, end, requireNotNull(activeEvent.measurement))
                else ->
                    exerciseHeap.firstOrNull()
                        ?.let { portionEnergy(it, start, end, requireNotNull(it.manualWorkout?.calories)) }
            }
        // The walking estimate is only tried when no exercise is open.
        val estimate =
            if (exerciseActive == 0) {
                walkingEnergyEstimate(
                    steps = steps,
                    profile = profile,
                    day = window.day,
                )
            } else {
                null
            }
        val estimatedIsGreater =
            estimate != null &&
                (exerciseCalories == null || estimate.calories > exerciseCalories)
        val effectiveExercise = if (estimatedIsGreater) estimate?.calories else exerciseCalories

        // Any resting share, measured or not, marks the day estimated.
        if (resting != null) {
            restingTotal += resting
            estimated = true
            hasTotal = true
        }
        if (effectiveExercise != null) {
            activeTotal += effectiveExercise
            hasActive = true
            hasTotal = true
        }
        // stepTotal gathers the steps whose estimate won, and stepEnergyTotal the recorded energy
        // it replaced; both feed walkingEstimate.
        if (estimatedIsGreater) {
            val estimateValue = requireNotNull(estimate)
            stepTotal += estimateValue.steps
            stepEnergyTotal += exerciseCalories ?: 0.0
            estimated = true
        }
        // During exercise, steps and energy count toward the workout. A slice with no energy makes
        // the workout incomplete, and a chosen record that extends past the slice marks the day
        // estimated.
        if (exerciseActive > 0) {
            exerciseSteps += steps
            if (effectiveExercise != null) {
                exerciseTotal += effectiveExercise
                hasExerciseCalories = true
            } else {
                unestimatedExerciseDuration = true
            }
            val topEnergy = if (healthOwnsActive) totalEvent else activeEvent
            if (topEnergy != null && (topEnergy.start != start || topEnergy.end != end)) {
                estimated = true
            }
        } else if (!estimatedIsGreater && exerciseCalories != null) {
            coveredSteps += steps
        }
        // A total reading that crosses the day bounds or now is only partly counted.
        if (totalEvent != null &&
            (totalEvent.start < window.start || requireNotNull(totalEvent.end) > observedEnd)
        ) {
            estimated = true
        }
    }

    /**
     * Recomputed over all the replaced steps, carrying the replaced recorded energy as
     * recordedCalories.
     */
    val walkingEstimate = walkingEnergyEstimate(stepTotal, profile, window.day)
    /**
     * calories is null only when no slice added anything, and stepCoverage is null when the day
     * has no step records.
     */
    return DayEnergy(
        calories = (restingTotal + activeTotal).takeIf { hasTotal },
        estimated = estimated,
        resting = restingTotal.takeIf { resolvedRestingPerDay != null },
        activity = activeTotal.takeIf { hasActive },
        restingSource = restingSource,
        walkingEstimate = walkingEstimate?.copy(recordedCalories = stepEnergyTotal),
        stepCoverage = if (stepEvents.isEmpty()) null else StepEnergyCoverage(stepTotal, coveredSteps, exerciseSteps),
        workout = exerciseTotal.takeIf { hasExerciseCalories },
        workoutIncomplete = unestimatedExerciseDuration,
    )
}

/**
 * Gives the linear share of a record's measurement for the overlap from start to end. For example,
 * 300 over 60 minutes gives 100 for a 20-minute slice. The record needs a non-null end.
 */
private fun portionEnergy(
    event: LifeEvent,
    start: Instant,
    end: Instant,
    measurement: Double,
): Double {
    return measurement *
        Duration.between(start, end).toNanos() /
        Duration.between(event.start, event.end).toNanos()
}
