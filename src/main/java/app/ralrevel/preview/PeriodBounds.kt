/*
 * Pairs the start and end dates that bound a period.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class PeriodBounds(val start: LocalDate, val end: LocalDate)
