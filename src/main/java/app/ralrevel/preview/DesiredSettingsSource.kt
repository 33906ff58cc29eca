package app.ralrevel.preview

/**
 * A source entry of a desired settings row, with its position, origin,
 * package, device and enabled flag.
 */
data class DesiredSettingsSource(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val origin: String,
    val `package`: ByteArray?,
    val device: ByteArray?,
    val enabled: Int,
)
