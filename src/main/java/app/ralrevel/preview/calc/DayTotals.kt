package app.ralrevel.preview.calc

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
     * Null when activityCalories is null; a missing workout counts as zero, and the result never
     * goes below zero, e.g. 300 minus 450 gives 0.
     */
    val nonWorkoutActivityCalories: Double?
        get() = activityCalories?.let { it - (workoutCalories ?: 0.0) }?.coerceAtLeast(0.0)
}
