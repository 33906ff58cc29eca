/*
 * Immutable record pairing a byte-array id, revision, position and fields number with nullable
 * name, gram and nutrient values.
 */
package app.ralrevel.preview

data class CoreAnalysisFood(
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
