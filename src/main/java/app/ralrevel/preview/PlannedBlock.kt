/*
 * Plain holder for one planned block's id, revision, counts and description.
 */
package app.ralrevel.preview

data class PlannedBlock(
    val id: ByteArray,
    val rev: Long,
    val position: Long,
    val repetitions: Long,
    val description: ByteArray?,
    val step_count: Long,
)
