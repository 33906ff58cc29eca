package app.ralrevel.preview

/**
 * The per-device calendar name as this device must hold it after reconciliation: a row holding
 * the [name] bytes under its parent [device] row.
 */
data class DesiredSettingsName(
    /** local row id. */
    val id: ByteArray,
    /** the coordinate revision. */
    val rev: Long,
    /** position in the device's stored order. */
    val ordinal: Int,
    /** id of the parent device row. */
    val device: ByteArray,
    /** the calendar name bytes. */
    val name: ByteArray,
)
