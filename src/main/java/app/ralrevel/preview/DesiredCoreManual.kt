/*
 * Holds a byte-array id, rev and fields, plus nullable meters and calories values.
 */
package app.ralrevel.preview

data class DesiredCoreManual(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val meters: Long?,
    val calories: Long?
)
