/*
 * Holds a lap's id, revision and position, optional two-part start and end times, and meters.
 */
package app.ralrevel.preview

data class CoreLap(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val fields: Long,

    val start_s: Long?,
    val start_n: Long?,
    val end_s: Long?,
    val end_n: Long?,
    val meters: Long?,
)
