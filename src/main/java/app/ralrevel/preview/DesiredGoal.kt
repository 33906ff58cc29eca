/*
 * Holds one goal row as plain values; generated equals compares its ByteArrays by reference.
 */
package app.ralrevel.preview

data class DesiredGoal(
    val id: ByteArray,
    val rev: Long,
    val source_key: ByteArray?,
    val source_revision: Long?,
    val text: ByteArray,
    val period: String,
    val start_day: String,
    val end_day: String,
    val completed: Int,
)
