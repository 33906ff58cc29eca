/*
 * Immutable value holder for one exercise segment: its id, rev, position, start and end fields,
 * segment_type and repetitions.
 */
package app.ralrevel.preview

data class ExerciseSegment(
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
