package app.ralrevel.preview

import java.time.LocalDate

// The outcome of the initial read: the day it names, either the loaded view or the
// fault that replaced it, and optionally the preferences and account read with it.
data class InitialDayRead(
    val day: LocalDate,
    val view: DayView?,
    val error: String?,
    val prefs: PreviewPreferences? = null,
    val account: Triple<String, Boolean, Long>? = null,
    val currentDay: LocalDate = day,
)
