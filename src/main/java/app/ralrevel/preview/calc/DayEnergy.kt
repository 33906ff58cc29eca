package app.ralrevel.preview.calc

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
