/*
 * Represents a calendar day as a span of instants. resolve takes the first boundary matching the
 * day as final; otherwise it builds a provisional span from the zone.
 */
package app.ralrevel.preview.calc

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class DayWindow(
    val day: LocalDate,
    val start: Instant,
    val end: Instant,
    val zoneId: ZoneId,
    val provisional: Boolean,
) {
    init {
        require(end > start)
    }

    companion object {
        fun resolve(
            day: LocalDate,
            zone: ZoneId,
            boundaries: List<DayBoundary>,
        ): DayWindow {
            boundaries.firstOrNull { it.day == day }?.let { boundary ->
                return DayWindow(day, boundary.start, boundary.end, ZoneId.of(boundary.zoneId), false)
            }
            val start = day.atStartOfDay(zone).toInstant()
            // The span ends at the next midnight rather than start plus 24 hours, so
            // daylight-saving days last 23 or 25 hours.
            val end = day.plusDays(1).atStartOfDay(zone).toInstant()
            return DayWindow(day, start, end, zone, true)
        }
    }
}
