/*
 * Holds one food line of an estimate: name is required, while grams and nutrient amounts may be
 * null.
 */
package app.ralrevel.preview

/**
 * Generated equality compares the ByteArray fields by reference, not content.
 */
data class DesiredAuthorEstimateFood(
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
