/*
 * Immutable record holding a byte-array id, revision and fields number, plus a nullable calendar
 * id, name, color, location and all-day bounds.
 */
package app.ralrevel.preview

data class CoreCalendarDetail(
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
