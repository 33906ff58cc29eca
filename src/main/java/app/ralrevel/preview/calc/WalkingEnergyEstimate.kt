/*
 * Holds a walking calorie estimate, the inputs it used, and flags for inputs that fell back to
 * reference values.
 */
package app.ralrevel.preview.calc

data class WalkingEnergyEstimate(
    val calories: Double,
    val steps: Double,
    val weightKg: Double,
    val stepLengthMeters: Double,
    val referenceWeight: Boolean,
    val referenceStepLength: Boolean,
    val recordedCalories: Double = 0.0,
) {
    /**
     * Calories beyond those already recorded, never negative: 245 estimated with 300 recorded
     * gives 0.
     */
    val addedCalories: Double
        get() = (calories - recordedCalories).coerceAtLeast(0.0)
}
