/*
 * Runs dayWindowHistoryQuery on the IO dispatcher, then stores its list in history; if the query
 * throws, history keeps its old value.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.Pair

suspend fun dayWindowHistorySet(graph: PreviewGraph, day: LocalDate, historyAfter: MutableState<Long>, history: MutableState<List<Pair<Long, JSONObject>>?>) {
    val loaded = withContext(Dispatchers.IO) { dayWindowHistoryQuery(graph, day, historyAfter) }
    // This write runs after withContext returns, back on the caller's dispatcher.
    history.value = loaded
}
