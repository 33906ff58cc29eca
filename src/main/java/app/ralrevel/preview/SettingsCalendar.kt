/*
 * Holds one stored calendar value tagged by id, rev and ordinal.
 */
package app.ralrevel.preview

internal data class SettingsCalendar(val id: ByteArray, val rev: Long, val ordinal: Int, val value: ByteArray)
