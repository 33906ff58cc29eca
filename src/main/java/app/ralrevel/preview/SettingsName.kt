/*
 * Mirrors one settings_name row: its revision key, its ordinal, and the device and name bytes.
 */
package app.ralrevel.preview

data class SettingsName(val id: ByteArray, val rev: Long, val ordinal: Int, val device: ByteArray, val name: ByteArray)
