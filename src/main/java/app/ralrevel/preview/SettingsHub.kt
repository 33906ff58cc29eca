/*
 * Holds optional callbacks for each settings destination, where null leaves that destination
 * without a handler and onEntry receives the chosen DayEntry.
 */
package app.ralrevel.preview

data class SettingsHub(
    val onProfile: (() -> Unit)? = null,
    val onAccount: (() -> Unit)? = null,
    val onWeight: (() -> Unit)? = null,
    val onMedical: (() -> Unit)? = null,
    val onBackup: (() -> Unit)? = null,
    val onMeasurements: (() -> Unit)? = null,
    val onSleepRecords: (() -> Unit)? = null,
    val onDiagnostics: (() -> Unit)? = null,
    val onComputers: (() -> Unit)? = null,
    val onOriginals: (() -> Unit)? = null,
    val onEntry: ((DayEntry) -> Unit)? = null,
)
