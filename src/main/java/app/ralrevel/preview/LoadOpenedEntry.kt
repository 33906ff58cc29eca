/*
 * Refreshes the day view first, then either selects the key built from id when nothing is opened,
 * or rereads the opened entry.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun loadOpenedEntry(
    graph: PreviewGraph,
    opened: DayEntry?,
    id: ByteArray,
    day: MutableState<LocalDate>,
    view: MutableState<DayView>,
    original: MutableState<DayEntry?>,
    selectedKey: MutableState<String?>,
) {
    view.value = graph.day(day.value)
    if (opened == null) {
        selectedKey.value = uuid(id)
        return
    }
    val entry = reread(graph, opened)
    // A null reread result keeps the previous original value.
    if (entry != null) original.value = entry
}
