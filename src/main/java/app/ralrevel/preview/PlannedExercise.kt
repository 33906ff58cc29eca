/*
 * Plain holder for one planned exercise, whose fields after rev are nullable.
 */
package app.ralrevel.preview

data class PlannedExercise(
    val id: ByteArray,
    val rev: Long,
    val exercise_type: Long?,
    val explicit_time: Long?,
    val completed_record: ByteArray?,
    val block_count: Long?,
)
