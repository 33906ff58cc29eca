package app.ralrevel.preview.calc

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * One local calendar day, spanning [start] to [end] in the zone [zoneId]. The end must lie after
 * the start and the zone id must be valid.
 */
data class DayBoundary(
    val day: LocalDate,
    val start: Instant,
    val end: Instant,
    val zoneId: String,
) {
    init {
        require(end > start)
        // Called only to validate; an unknown or malformed zone id throws here.
        ZoneId.of(zoneId)
    }
}
