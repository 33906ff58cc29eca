/*
 * Holds one target for a step, placed by block, step and position, with optional bounds, value or
 * RPE.
 */
package app.ralrevel.preview

public data class PlannedTarget(
    val id: ByteArray,
    val rev: Long,
    val block: Long,
    val step: Long,
    val position: Long,
    val target: String,
    val low: Long?,
    val high: Long?,
    val value: Long?,
    val rpe: Long?,
)
