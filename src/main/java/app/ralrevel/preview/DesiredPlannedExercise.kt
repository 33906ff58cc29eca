/*
 * Holds one planned exercise row: a byte-array id, a revision and nullable details.
 */
package app.ralrevel.preview

data class DesiredPlannedExercise(
    val id: ByteArray,
    val rev: Long,
    val exercise_type: Long?,
    val explicit_time: Long?,
    val completed_record: ByteArray?,
    val block_count: Long?,
)
