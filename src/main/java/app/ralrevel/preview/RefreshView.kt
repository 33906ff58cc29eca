/*
 * Rebuilds the day view for the date the day state holds now, then writes it into the view state
 * in place of the old view.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

private class RefreshView(
    private val graph: PreviewGraph,
    private val dayState: MutableState<LocalDate>,
    private val viewState: MutableState<DayView>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val day = dayState.value
        viewState.value = graph.day(day)
    }
}
