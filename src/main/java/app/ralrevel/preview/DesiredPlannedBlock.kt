/*
 * Holds an id and rev with position and count numbers and optional description bytes.
 */
package app.ralrevel.preview

data class DesiredPlannedBlock(
    val id: ByteArray,
    val rev: Long,
    val position: Long,
    val repetitions: Long,
    val description: ByteArray?,
    val step_count: Long,
)
