/*
 * Holds one estimate with its request id, role, model, prompt version and estimated values.
 */
package app.ralrevel.preview

data class DesiredAuthorEstimate(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val request_id: ByteArray,
    val role: String,
    val model: String,
    val prompt_version: String,
    val estimated_s: Long,
    val estimated_n: Int,
    val title: ByteArray,
)
