/*
 * Holds one food entry whose name, amounts, food type and input source may each be null.
 */
package app.ralrevel.preview

data class DesiredAuthorFood(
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
