/*
 * Holds a byte-array id, rev and fields, followed by nullable Long values for calories, protein,
 * fat, carbs, portion grams, photos, items, analysis and additional analyses.
 */
package app.ralrevel.preview

data class DesiredCoreNutrition(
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
    val additional_analyses: Long?
)
