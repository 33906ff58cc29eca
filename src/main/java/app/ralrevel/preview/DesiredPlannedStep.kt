/*
 * Holds one planned step with its block, position, goal and target count.
 */
package app.ralrevel.preview

/**
 * The generated equals compares the ByteArray fields by reference, not by content.
 */
data class DesiredPlannedStep(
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
