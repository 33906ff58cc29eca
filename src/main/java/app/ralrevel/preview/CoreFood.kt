/*
 * Holds a food entry's id, revision and position, plus an optional name, gram range and nutrient
 * values.
 */
package app.ralrevel.preview

data class CoreFood(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val fields: Long,
    val name: ByteArray?,

    val grams: Long?,
    val grams_min: Long?,
    val grams_max: Long?,
    val calories: Long?,
    val protein: Long?,
    val fat: Long?,
    val carbs: Long?,
)
