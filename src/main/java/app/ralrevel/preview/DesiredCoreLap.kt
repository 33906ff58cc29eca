/*
 * Holds one lap as a data class with a byte-array id, rev, position and fields, plus nullable
 * start, end and meters values.
 */
package app.ralrevel.preview

data class DesiredCoreLap(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val fields: Long,
    val start_s: Long?,
    val start_n: Long?,
    val end_s: Long?,
    val end_n: Long?,
    val meters: Long?
)
