/*
 * Holds one route point at a position, with required at and coordinate values plus three nullable
 * ones.
 */
package app.ralrevel.preview

data class DesiredExerciseRoute(
    val id: ByteArray,
    val rev: Long,
    val position: Long,
    val at_s: Long,
    val at_n: Long,
    val latitude: Long,
    val longitude: Long,
    val altitude: Long?,
    val horizontal: Long?,
    val vertical: Long?,
)
