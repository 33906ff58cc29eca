/*
 * Holds a byte-array id, Long rev and fields, plus nullable meters and calories.
 */
package app.ralrevel.preview

data class CoreManual(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val meters: Long?,
    val calories: Long?,
)
