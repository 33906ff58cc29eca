/*
 * Holds an id and rev with a nullable session_type as immutable values.
 */
package app.ralrevel.preview

data class DesiredMindfulnessEvent(
    val id: ByteArray,
    val rev: Long,
    val session_type: Long?,
)
