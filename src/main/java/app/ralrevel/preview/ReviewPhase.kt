/*
 * Lists review phases with a step number and sorts them into groups through three set-membership
 * properties. Waiting is cancellable but neither working nor a problem.
 */
package app.ralrevel.preview

enum class ReviewPhase(val step: Int) {
    Waiting(1), Sending(1), Received(1), Collecting(2), Running(3),
    Downloading(4), Offline(1), UploadRejected(1), Rejected(3), Paused(3),
    Check(3), Unknown(3), Failed(3), OtherError(1), Cancelling(3),
    CancelUnconfirmed(3), Disabled(-1), Cancelled(-1), Ready(-1),
    NoRequest(-1);

    /**
     * Each read of these properties builds a fresh set before testing membership.
     */
    val working: Boolean
        get() = this in setOf(Sending, Received, Collecting, Running, Downloading, Cancelling)

    val problem: Boolean
        get() = this in setOf(Offline, UploadRejected, Rejected, Paused, Check, Unknown, Failed, OtherError, CancelUnconfirmed)

    val cancellable: Boolean
        get() = this in setOf(
            Waiting, Sending, Received, Collecting, Running, Offline,
            Paused, Rejected, CancelUnconfirmed,
        )
}
