/*
 * Rereads the source entry and, if a fresh copy comes back, stores it as the original, then
 * rebuilds the view for the current day.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

private class RereadAndLoad(
    private val source: DayEntry,
    private val graph: PreviewGraph,
    private val originalState: MutableState<DayEntry?>,
    private val dayState: MutableState<LocalDate>,
    private val viewState: MutableState<DayView>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val fresh = reread(graph, source)
        // A null reread keeps the previous original instead of clearing it, and the view is
        // rebuilt in both cases.
        if (fresh != null) {
            originalState.value = fresh
        }
        val day = dayState.value
        viewState.value = graph.day(day)
    }
}
