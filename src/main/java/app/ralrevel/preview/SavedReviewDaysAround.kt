package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Reads saved review days from 45 days before the earlier to 45 days after the later of the two days.
internal suspend fun savedReviewDaysAround(
    graph: PreviewGraph,
    day: MutableState<LocalDate>,
    currentDay: MutableState<LocalDate>,
): Set<LocalDate> = savedReviewDays(
    graph.store,
    minOf(day.value, currentDay.value).minusDays(45),
    maxOf(day.value, currentDay.value).plusDays(45),
)
