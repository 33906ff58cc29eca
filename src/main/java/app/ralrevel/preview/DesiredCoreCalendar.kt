/*
 * Immutable value pairing a byte id and revision with a fields Long and a nullable calendar Long.
 */
package app.ralrevel.preview

data class DesiredCoreCalendar(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val calendar: Long?,
)
