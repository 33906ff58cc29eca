/*
 * Holds a byte-array id, Long rev and fields, and a nullable meal.
 */
package app.ralrevel.preview

data class CoreMeal(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val meal: Long?,
)
