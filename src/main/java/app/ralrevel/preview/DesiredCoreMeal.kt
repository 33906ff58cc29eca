/*
 * Holds a byte-array id, rev and fields, plus one nullable meal value.
 */
package app.ralrevel.preview

data class DesiredCoreMeal(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val meal: Long?
)
