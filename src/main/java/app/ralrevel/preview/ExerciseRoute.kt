/*
 * One route point keyed by id, revision and position, storing coordinates and an optional altitude
 * as Long values.
 */
package app.ralrevel.preview

data class ExerciseRoute(
    val id: ByteArray,
    val rev: Long,
    val position: Long,
    val at_s: Long,
    val at_n: Long,
    val latitude: Long,
    val longitude: Long,
    val altitude: Long?,
    val horizontal: Long?,
    val vertical: Long?
)
