package app.ralrevel.preview

/**
 * One row of the device-owned calendar selection as this device must hold it after
 * reconciliation. [value] is the raw calendar ID; [ordinal] is the position in the device's
 * stored order. An empty selection is this schema with zero rows.
 */
data class DesiredSettingsCalendar(
    /** local row id. */
    val id: ByteArray,
    /** the coordinate revision. */
    val rev: Long,
    /** position in the device's stored order. */
    val ordinal: Int,
    /** the raw calendar ID. */
    val value: ByteArray,
)
