/*
 * Immutable snapshot of backup state: connection flag, mode, pending count, optional BackupJournal
 * job, optional last and check maps, and checking status.
 */
package app.ralrevel.preview

internal data class BackupView(
    val connected: Boolean,
    val mode: String,
    val pending: Long,
    val job: BackupJournal?,
    val running: String?,
    val activity: String?,
    val last: LinkedHashMap<String, Any>?,
    val check: LinkedHashMap<String, Any>?,
    val checking: Boolean,
    val checkActivity: String?,
)
