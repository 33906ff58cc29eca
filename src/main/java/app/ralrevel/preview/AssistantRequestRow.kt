/*
 * Mirrors the assistant_request columns by name: message and reply are raw bytes, retry is an Int
 * for the INTEGER column, and four extra nullable timing fields default to null.
 */
package app.ralrevel.preview

data class AssistantRequestRow(
    val id: String,
    val message: ByteArray,
    val purpose: String,
    val day: String,
    val text_sha: String,
    val status: String,
    val error: String?,
    val reply: ByteArray?,
    val process: String,
    val retry: Int,
    val context_head: Long?,
    val context_sha: String?,
    val created_ms: Long,
    val updated_ms: Long,
    val upload_ms: Long? = null,
    val received_ms: Long? = null,
    val collecting_ms: Long? = null,
    val provider_sent_ms: Long? = null,
)
