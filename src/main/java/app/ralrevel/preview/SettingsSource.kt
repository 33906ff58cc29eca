/*
 * Holds one settings source's identity, revision, ordering, origin and enabled flag.
 */
package app.ralrevel.preview

data class SettingsSource(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val origin: String,
    val `package`: ByteArray?,
    val device: ByteArray?,
    val enabled: Int,
)
