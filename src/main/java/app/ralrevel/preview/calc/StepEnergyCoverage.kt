/*
 * Groups three step totals held as Double: estimated, recorded-energy and workout.
 */
package app.ralrevel.preview.calc

data class StepEnergyCoverage(
    val estimatedSteps: Double,
    val recordedEnergySteps: Double,
    val workoutSteps: Double,
)
