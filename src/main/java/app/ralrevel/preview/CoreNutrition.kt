/*
 * Holds a byte-array id, Long rev and fields, and nine nullable Long values from calories to
 * additional_analyses.
 */
package app.ralrevel.preview

data class CoreNutrition(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val calories: Long?,
    val protein: Long?,
    val fat: Long?,
    val carbs: Long?,
    val portion_grams: Long?,
    val photos: Long?,
    val items: Long?,
    val analysis: Long?,
    val additional_analyses: Long?,
)
