/*
 * Holds one target of a planned step, keyed by block, step and position, with nullable numbers.
 */
package app.ralrevel.preview

data class DesiredPlannedTarget(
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
