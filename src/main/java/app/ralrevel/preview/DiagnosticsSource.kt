/*
 * Builds a day's diagnostics JSON, preferring the latest view and loading from the graph only when
 * it is null.
 */
package app.ralrevel.preview

import androidx.compose.runtime.State
import java.time.LocalDate

internal suspend fun loadDiagnosticsSource(
    graph: PreviewGraph,
    day: LocalDate,
    latest: State<DayView?>,
): String {
    val view = latest.value ?: graph.day(day)
    return diagnosticsJson(graph, day, view)
}
