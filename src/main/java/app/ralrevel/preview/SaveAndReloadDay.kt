/*
 * Resolves the selected entry, reports any failure through message, and reloads the day view
 * whether or not resolve succeeded.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException

internal suspend fun saveAndReloadDay(
    graph: PreviewGraph,
    selected: DayEntry,
    keep: Boolean,
    message: MutableState<String>,
    day: MutableState<LocalDate>,
    view: MutableState<DayView>,
) {
    // Cancellation is rethrown so coroutine cancellation is not swallowed, and other errors become
    // a message asking to reopen the entry.
    runCatching {
        graph.resolve(selected, keep)
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        message.value = "Запись изменилась — откройте её снова"
    }
    view.value = graph.day(day.value)
}
