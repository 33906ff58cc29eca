/*
 * Holds an exercise record's extra values by id and rev, where planned_id and route_state may be
 * null.
 */
package app.ralrevel.preview

data class DesiredExerciseExtra(
    val id: ByteArray,
    val rev: Long,
    val segments_set: Long,
    val planned_set: Long,
    val planned_id: ByteArray?,
    val route_set: Long,
    val route_state: String?,
)
