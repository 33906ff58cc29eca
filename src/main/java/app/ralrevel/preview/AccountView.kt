/*
 * Immutable snapshot of account state whose flags are computed from its fields on each read, so a
 * copy with changed fields updates them.
 */
package app.ralrevel.preview

data class AccountView(
    val mode: String,
    val legacy: Boolean,
    val hydrated: Boolean,
    val missing: Long,
    val owner: String?,
    val device: String?,
    val progress: ReplicaLifecycle.Progress?,
    val restore: RestoreAccess? = null,
    val linkDetail: String? = null,
    val held: String? = null,
    val deletion: DeletionRecord? = null,
    val ret: ReturnBarrier? = null,
    val lastReturn: ReturnReceipt? = null,
    val revokedReason: String? = null,
    val installation: String? = null,
) {
    /**
     * True when mode is "unavailable" or held is "link_unreadable".
     */
    val linkLatched: Boolean get() = mode == "unavailable" || held == "link_unreadable"
    /**
     * A restore whose existing is "none" counts as inactive.
     */
    val restoreActive: Boolean get() = restore != null && restore.existing != "none"
    /** true when hydrated and nothing is missing. */
    val ready: Boolean get() = hydrated && missing == 0L
}
