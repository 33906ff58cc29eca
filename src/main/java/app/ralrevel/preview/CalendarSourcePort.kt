package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId

/**
 * Suspending calls that check permission, list the calendars and read records between two instants
 * in a zone from chosen calendars.
 */
interface CalendarSourcePort {
  suspend fun permitted(): Boolean

  suspend fun calendars(): List<SourceCalendar>

  suspend fun read(
    start: Instant,
    end: Instant,
    zone: ZoneId,
    calendars: List<SourceCalendar>,
  ): CalendarRead
}
