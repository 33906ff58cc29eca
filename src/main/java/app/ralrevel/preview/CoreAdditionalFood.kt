/*
 * Data class that adds item_position to the id, revision and position it holds, along with a
 * nullable byte-array name and nullable Long values for grams, grams_min, grams_max, calories,
 * protein, fat and carbs.
 */
package app.ralrevel.preview

data class CoreAdditionalFood(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val item_position: Int,
    val fields: Long,
    val name: ByteArray?,
    val grams: Long?,
    val grams_min: Long?,
    val grams_max: Long?,
    val calories: Long?,
    val protein: Long?,
    val fat: Long?,
    val carbs: Long?
)
