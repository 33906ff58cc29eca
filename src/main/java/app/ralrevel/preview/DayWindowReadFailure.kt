/*
 * Exception for a failed read of one day's window, keeping the day and the cause.
 */
package app.ralrevel.preview

import java.time.LocalDate

class DayWindowReadFailure(val day: LocalDate, cause: Exception) : IllegalStateException("day_window:$day:${cause.message}", cause)
