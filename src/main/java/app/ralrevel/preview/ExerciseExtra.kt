/*
 * Extra exercise data keyed by a byte id and revision, with an optional planned id and route
 * state.
 */
package app.ralrevel.preview

data class ExerciseExtra(
    val id: ByteArray,
    val rev: Long,
    val segments_set: Long,
    val planned_set: Long,
    val planned_id: ByteArray?,
    val route_set: Long,
    val route_state: String?
)
