/*
 * Computes calendar periods keyed by WEEK, MONTH or YEAR: the span a period start covers plus the
 * preceding period, the start of the period containing a day, stepping by whole periods, and
 * whether a start may be requested. Any other period string throws IllegalArgumentException.
 */
package app.ralrevel.preview

import java.time.DayOfWeek
import java.time.LocalDate

object StoryPeriods {
  data class Range(val period: String, val start: LocalDate, val end: LocalDate, val previousStart: LocalDate, val previousEnd: LocalDate)

  /**
   * start must be the first day of its period, else require throws week_start, month_start or
   * year_start. The previous range is the full period just before it, so a March range pairs with
   * all of February, leap day included.
   */
  fun of(period: String, start: LocalDate): Range = when (period) {
    "WEEK" -> {
      require(start.dayOfWeek == DayOfWeek.MONDAY) { "week_start" }
      Range(period, start, start.plusDays(6), start.minusDays(7), start.minusDays(1))
    }
    "MONTH" -> {
      require(start.dayOfMonth == 1) { "month_start" }
      Range(period, start, start.plusMonths(1).minusDays(1), start.minusMonths(1), start.minusDays(1))
    }
    "YEAR" -> {
      require(start.dayOfYear == 1) { "year_start" }
      Range(period, start, LocalDate.of(start.year, 12, 31), LocalDate.of(start.year - 1, 1, 1), LocalDate.of(start.year - 1, 12, 31))
    }
    else -> throw IllegalArgumentException("period")
  }

  /**
   * WEEK maps to the Monday of the same Monday-to-Sunday week, so a Sunday goes back six days.
   */
  fun containing(period: String, day: LocalDate): LocalDate = when (period) {
    "WEEK" -> day.with(DayOfWeek.MONDAY)
    "MONTH" -> day.withDayOfMonth(1)
    "YEAR" -> day.withDayOfYear(1)
    else -> throw IllegalArgumentException("period")
  }

  fun shift(period: String, start: LocalDate, by: Long): LocalDate = when (period) {
    "WEEK" -> start.plusWeeks(by)
    "MONTH" -> start.plusMonths(by)
    "YEAR" -> start.plusYears(by)
    else -> throw IllegalArgumentException("period")
  }

  /**
   * For a day in any month, this gives the first day of the previous month.
   */
  fun lastComplete(period: String, today: LocalDate): LocalDate = shift(period, containing(period, today), -1)

  /**
   * The current, unfinished period passes when its start is aligned and not after today; a
   * misaligned start fails through the exception from of.
   */
  fun requestable(period: String, start: LocalDate, today: LocalDate): Boolean =
    !start.isAfter(today) && runCatching { of(period, start) }.isSuccess
}
