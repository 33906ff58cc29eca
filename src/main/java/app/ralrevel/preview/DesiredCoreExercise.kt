/*
 * Holds a byte-array id, revision, fields value and three nullable numbers.
 */
package app.ralrevel.preview

data class DesiredCoreExercise(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val exercise_type: Long?,
    val laps: Long?,
    val manual_workout: Long?,
)
