/*
 * Holds a manual workout's calorie figure, which may be unknown.
 */
package app.ralrevel.preview.calc

data class ManualWorkout(
    val calories: Double?,
)
