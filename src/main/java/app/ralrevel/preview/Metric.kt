/*
 * Holds one metric record as an immutable value, with many of its fields nullable.
 */
package app.ralrevel.preview

data class Metric(
    val id: ByteArray,
    val rev: Long,
    val source: Long,
    val code: Int,
    val raw_key: ByteArray,
    val context: Long,
    val source_version: Long,
    val source_order: Long?,
    val modified_s: Long?,
    val modified_n: Int?,
    val start_s: Long,
    val start_n: Int,
    val end_s: Long?,
    val end_n: Int?,
    val point_count: Int,
    val single_s: Long?,
    val single_n: Int?,
    val component: Int?,
    val bpm: Long?,
    val i64: Long?,
    val f64_bits: Long?,
    val decimal_value: String?,
)
