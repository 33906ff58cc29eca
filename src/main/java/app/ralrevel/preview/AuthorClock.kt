package app.ralrevel.preview

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.ranges.IntRange

// Converts between calendar days and epoch millis, and formats day labels.
private const val MILLIS_PER_DAY = 86_400_000L

/**
 * All conversions use UTC; floorDiv maps -1 ms to 1969-12-31, not the epoch day.
 */
object AuthorClock {
    // Narrowest width, in dp, at which the calendar fits.
    const val CALENDAR_WIDTH_DP = 360

    // Midnight UTC of a calendar day, in millis since the epoch.
    fun millis(day: LocalDate): Long =
        day.toEpochDay() * MILLIS_PER_DAY

    // The calendar day this instant falls on in UTC. The time of day is
    // discarded.
    fun day(millis: Long): LocalDate =
        LocalDate.ofEpochDay(Math.floorDiv(millis, MILLIS_PER_DAY))

    // Whether the day's year lies within `years`.
    fun selectable(day: LocalDate, years: IntRange): Boolean =
        day.year in years

    // The given day, hour and minute, keeping the seconds and nanos of
    // `original`.
    fun apply(original: LocalDateTime, day: LocalDate, hour: Int, minute: Int): LocalDateTime =
        day.atTime(hour, minute, original.second, original.nano)

    /**
     * uuuu is the proleptic year, so years before 1 print as zero or negative, without an era.
     */
    fun label(day: LocalDate, english: Boolean): String =
        day.format(DateTimeFormatter.ofPattern(
            if (english) "EEE, MMM d, uuuu" else "EEE, d MMM uuuu",
            DayFormat.locale(english)))

    /**
     * Inclusive: 360 dp fits, 359 does not.
     */
    fun calendarFits(widthDp: Int): Boolean =
        widthDp >= CALENDAR_WIDTH_DP
}
