/*
 * Holds an entry's start, optional end, zone name, optional all-day date range and corrected flag.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate

data class EntryTiming(
    val start: Instant,
    val end: Instant?,
    val zone: String,
    val allDay: Pair<LocalDate, LocalDate>? = null,
    val corrected: Boolean = false
)
