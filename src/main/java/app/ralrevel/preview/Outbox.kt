/*
 * Holds one outbox row: sequence, payload bytes, a state string, and an optional result or error.
 */
package app.ralrevel.preview

data class Outbox(
    val seq: Long,
    val id: ByteArray,
    val generation: Long,
    val op_id: String,
    val sha: String,
    val bytes: ByteArray,
    val state: String,
    val result: ByteArray?,
    val error: String?,
)
