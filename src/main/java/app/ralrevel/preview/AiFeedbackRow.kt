package app.ralrevel.preview

/**
 * One row of the `ai_feedback` table. [error] and [received_at] may be null.
 */
data class AiFeedbackRow(
 val id: String,
 val owner: String,
 val scope: String,
 val installation: String,
 val message: ByteArray,
 val message_rev: Long,
 val purpose: String,
 val day: String,
 val body: String,
 val status: String,
 val error: String?,
 val received_at: String?,
 val process: String,
 val created_ms: Long,
 val updated_ms: Long,
)
