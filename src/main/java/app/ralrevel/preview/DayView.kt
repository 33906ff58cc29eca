/*
 * Data for one day's timeline: a start and end range plus startNano and endNano, pulse minutes,
 * current and archived entries, readiness and measurement flags, and an app threshold defaulting
 * to 180 seconds.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class DayView(
    val day: LocalDate,
    val zone: String,
    val start: Long,
    val end: Long,
    val pulse: List<PulseMinute>,
    val entries: List<DayEntry>,
    val ready: Boolean,
    val filesReady: Boolean,
    val sourceMode: String,
    val queryMs: Long,
    val archived: List<DayEntry> = emptyList(),
    val startNano: Int = 0,
    val endNano: Int = 0,
    val measurementsLoading: Boolean = false,
    val measurementsError: Boolean = false,
    val appThresholdSeconds: Int = 180,
)
