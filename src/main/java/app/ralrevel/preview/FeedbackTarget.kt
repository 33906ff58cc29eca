/*
 * Immutable data for one message revision: its size, optional hash and character count, text
 * preview and two status flags.
 */
package app.ralrevel.preview

data class FeedbackTarget(
    val message: String,
    val rev: Long,
    val createdMs: Long,
    val purpose: String,
    val day: String,
    val bytes: Long,
    val sha: String?,
    val chars: Int?,
    val aiRequestId: String?,
    val preview: String,
    val complete: Boolean,
    val tooLong: Boolean,
)
