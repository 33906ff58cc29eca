/*
 * Carries one estimated food item with its name, gram amount and range, and nullable calorie and
 * macronutrient values.
 */
package app.ralrevel.preview

data class AuthorRevisionEstimateFood(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val item: Int,
    val name: ByteArray,
    val grams: Long?,
    val grams_min: Long?,
    val grams_max: Long?,
    val calories: Long?,
    val protein: Long?,
    val fat: Long?,
    val carbs: Long?,
)
