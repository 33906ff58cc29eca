/*
 * Reruns the startup load each time a Long flow emits, reusing the graph and states held since
 * construction.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

private class StartupLoadCollector<T>(
    private val graph: PreviewGraph,
    private val view: MutableState<DayView>,
    private val day: MutableState<LocalDate>,
    private val selectedError: MutableState<String?>,
    private val startup: StartupReads,
) : FlowCollector<Long> {
    /**
     * The emitted value is never read, so any emission triggers a full reload.
     */
    override suspend fun emit(value: Long) {
        loadStartup(graph, view, day, selectedError, startup)
    }
}
