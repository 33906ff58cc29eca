/*
 * Immutable holder for what the replacement screen shows, filled by replaceScreenView; null fields
 * mean absent or unreadable values.
 */
package app.ralrevel.preview

/**
 * Data-class equality compares two snapshots field by field.
 */
internal data class ReplaceView(
    val job: ReplaceJob?,
    val journalError: Boolean,
    val barrier: ReplaceBarrier?,
    val checked: ReplaceChecked?,
    val busy: Boolean,
    val kind: String?,
    val activity: String?,
    val last: LinkedHashMap<String, Any?>?,
    val receipt: ReplaceReceipt?,
    val hold: String?,
    val backupJob: BackupJournal?,
    val backupLast: LinkedHashMap<String, Any?>?,
    val backupBusy: String?,
    val activation: String?,
    val records: String,
)
