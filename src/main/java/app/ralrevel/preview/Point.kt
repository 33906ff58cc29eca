/*
 * Holds one timed sample in seconds plus nanoseconds, with optional bpm, i64, f64_bits or
 * decimal_value readings.
 */
package app.ralrevel.preview

public data class Point(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val component: Int,
    val at_s: Long,
    val at_n: Int,
    val bpm: Long?,
    val i64: Long?,
    val f64_bits: Long?,
    val decimal_value: String?,
)
