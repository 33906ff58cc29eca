/*
 * Immutable detail value; apart from id, rev and fields, every property is nullable, so any of
 * calendar_id, name, color, location or the all-day bounds may be absent.
 */
package app.ralrevel.preview

data class DesiredCoreCalendarDetail(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val calendar_id: ByteArray?,
    val name: ByteArray?,
    val color: Long?,
    val location: ByteArray?,
    val all_day_start: ByteArray?,
    val all_day_end: ByteArray?,
)
