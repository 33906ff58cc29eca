/*
 * Holds one segment with its position, start and end pairs, segment_type and repetitions, none of
 * them nullable.
 */
package app.ralrevel.preview

data class DesiredExerciseSegment(
    val id: ByteArray,
    val rev: Long,
    val position: Long,
    val start_s: Long,
    val start_n: Long,
    val end_s: Long,
    val end_n: Long,
    val segment_type: Long,
    val repetitions: Long,
)
