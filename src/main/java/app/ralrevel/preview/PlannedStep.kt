/*
 * Holds one planned workout step: its block and position, exercise type, phase, and a goal with
 * optional amounts per unit.
 */
package app.ralrevel.preview

public data class PlannedStep(
    val id: ByteArray,
    val rev: Long,
    val block: Long,
    val position: Long,
    val exercise_type: Long,
    val phase: Long,
    val description: ByteArray?,
    val goal: String,
    val goal_meters: Long?,
    val goal_seconds: Long?,
    val goal_nanos: Long?,
    val goal_count: Long?,
    val goal_kcal: Long?,
    val target_count: Long,
)
