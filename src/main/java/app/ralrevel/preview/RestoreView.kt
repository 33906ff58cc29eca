/*
 * Holds one restore snapshot. journalError means the job read threw, which is distinct from a job
 * that is simply null.
 */
package app.ralrevel.preview

internal data class RestoreView(
    val job: RestoreJob?,
    val journalError: Boolean,
    val local: String?,
    val busy: Boolean,
    val kind: String?,
    val activity: String?,
    val last: LinkedHashMap<String, Any?>?,
    val pending: Long,
    val replica: ReplicaLifecycle.Progress?,
    val access: RestoreAccess,
)
