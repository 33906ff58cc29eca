/*
 * Carries an estimate record with its request, role, model, prompt version, two estimated figures
 * and title.
 */
package app.ralrevel.preview

data class AuthorRevisionEstimate(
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
