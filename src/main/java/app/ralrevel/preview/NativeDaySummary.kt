/*
 * Turns one day's computed summary into a JSON object. NativeDaySummary holds the day window, the
 * current instant, the DayTotals figures and per-device usage. Its wire() method builds the
 * payload by nesting three parts: the window's own wire() output, a totals object and a devices
 * array. The walking-estimate and step-coverage objects inside totals are built only when those
 * totals are non-null.
 */
package app.ralrevel.preview

import app.ralrevel.preview.calc.DayTotals
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Holds the inputs for one summary. The ready flag is written out under the key replicaReady, and
 * eventCount and metricCount are copied unchanged into the payload.
 */
data class NativeDaySummary(
    val window: NativeDayWindow,
    val now: Instant,
    val totals: DayTotals,
    val devices: List<SummaryDevice>,
    val ready: Boolean,
    val pending: Boolean,
    val eventCount: Int,
    val metricCount: Int,
    val sourceMode: String,
) {
    /**
     * The inputComplete key is written as true on every call, and accountingDay repeats
     * window.day. walkingEstimate and stepCoverage go through let, so a null total gives null
     * instead of a nested object. Device activeNanos and sessions, like app activeNanos, are
     * written as decimal strings, not JSON numbers. Apps come from the map's values and are sorted
     * by id, so their order does not depend on the map's iteration order.
     */
    fun wire(): JSONObject = json(
        "kind" to "daySummary",
        "window" to window.wire(),
        "now" to instant(now),
        "inputComplete" to true,
        "replicaReady" to ready,
        "pending" to pending,
        "eventCount" to eventCount,
        "metricCount" to metricCount,
        "accountingDay" to window.day.toString(),
        "totals" to json(
            "calories" to totals.calories,
            "protein" to totals.protein,
            "fat" to totals.fat,
            "carbs" to totals.carbs,
            "steps" to totals.steps,
            "sleepNanos" to totals.sleepNanos,
            "burnedCalories" to totals.burnedCalories,
            "stepsEstimated" to totals.stepsEstimated,
            "burnedEstimated" to totals.burnedEstimated,
            "restingCalories" to totals.restingCalories,
            "activityCalories" to totals.activityCalories,
            "restingSource" to totals.restingSource?.name,
            "workoutCalories" to totals.workoutCalories,
            "workoutCaloriesIncomplete" to totals.workoutCaloriesIncomplete,
            "nonWorkoutActivityCalories" to totals.nonWorkoutActivityCalories,
            "walkingEstimate" to totals.walkingEstimate?.let { estimate -> json(
                "calories" to estimate.calories,
                "steps" to estimate.steps,
                "weightKg" to estimate.weightKg,
                "stepLengthMeters" to estimate.stepLengthMeters,
                "referenceWeight" to estimate.referenceWeight,
                "referenceStepLength" to estimate.referenceStepLength,
                "recordedCalories" to estimate.recordedCalories,
                "addedCalories" to estimate.addedCalories,
            ) },
            "stepCoverage" to totals.stepCoverage?.let { coverage -> json(
                "estimatedSteps" to coverage.estimatedSteps,
                "recordedEnergySteps" to coverage.recordedEnergySteps,
                "workoutSteps" to coverage.workoutSteps,
            ) },
        ),
        "devices" to JSONArray(devices.map { device -> json(
            "device" to device.id,
            "platform" to device.platform,
            "activeNanos" to device.nanos.toString(),
            "sessions" to device.sessions.toString(),
            "provisional" to device.provisional,
            "apps" to JSONArray(device.apps.values.sortedBy { it.id }.map { app -> json(
                "app" to app.id,
                "label" to app.label,
                "activeNanos" to app.nanos.toString(),
            ) }),
        ) }),
    )
}
