/*
 * Carries a food entry where name, grams, range, calories, macronutrients, food type and input
 * source are all nullable.
 */
package app.ralrevel.preview

data class AuthorRevisionFood(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val name: ByteArray?,
    val grams: Long?,
    val grams_min: Long?,
    val grams_max: Long?,
    val calories: Long?,
    val protein: Long?,
    val fat: Long?,
    val carbs: Long?,
    val food_type: String?,
    val input_source: String?,
)
