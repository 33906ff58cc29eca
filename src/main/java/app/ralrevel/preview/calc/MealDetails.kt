/*
 * Carries a meal's calories and macronutrients, each possibly unknown (null).
 */
package app.ralrevel.preview.calc

data class MealDetails(
    val calories: Double?,
    val protein: Double?,
    val fat: Double?,
    val carbs: Double?,
)
