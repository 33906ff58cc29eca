/*
 * Replaces the view state with the graph's day view for the currently held day.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun reloadDayView(
    graph: PreviewGraph,
    day: MutableState<LocalDate>,
    view: MutableState<DayView>,
) {
    view.value = graph.day(day.value)
}
