/*
 * Loads a day's WindowEditor through dayWindowLoad on the IO dispatcher, then stores it in actual
 * on the caller's dispatcher.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun dayWindowLoadAndSet(graph: PreviewGraph, day: LocalDate, actual: MutableState<WindowEditor?>) {
    val loaded = withContext(Dispatchers.IO) { dayWindowLoad(graph, day) }
    actual.value = loaded
}
