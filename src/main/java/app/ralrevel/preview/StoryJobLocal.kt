/*
 * Holds one story job with its owner, period, progress counts and report link, and derives a
 * feedback context and an active flag from its fields.
 */
package app.ralrevel.preview

data class StoryJobLocal(
    val id: String,
    val owner: String,
    val installation: String,
    val scope: String,
    val period: String,
    val start: String,
    val end: String,
    val body: String,
    val status: String,
    val error: String?,
    val prepared: Int,
    val total: Int,
    val report: String?,
    val reportRev: Long?,
    val previous: String?,
    val acked: Boolean,
    val retry: String,
    val process: String,
    val createdMs: Long,
) {
    /**
     * Built on each read from owner, installation and scope, so equal jobs give equal contexts.
     */
    val context: FeedbackContext get() =
        FeedbackContext(owner, installation, scope)

    /**
     * True only when status is one of the values in StoryJobStore.ACTIVE; any other status reads
     * as inactive.
     */
    val active: Boolean get() = status in StoryJobStore.ACTIVE
}
