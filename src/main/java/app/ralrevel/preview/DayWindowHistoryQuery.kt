/*
 * Lists up to 32 earlier revisions of a day's boundary, newest first, each paired with the JSON
 * that DayWindowStore.native returns for that revision.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.Pair
import org.json.JSONObject

fun dayWindowHistoryQuery(graph: PreviewGraph, day: LocalDate, historyAfter: MutableState<Long>): List<Pair<Long, JSONObject>> {
    val loaded = DayWindowStore(graph.store).load(day)
    return graph.store.readSnapshot {
        // Only revs strictly below historyAfter.value are returned, so it acts as an exclusive
        // upper bound.
        graph.store.query("SELECT rev FROM boundary WHERE id=? AND rev<? ORDER BY rev DESC LIMIT 32", uuid(loaded.id), historyAfter.value).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getLong(0) to DayWindowStore(graph.store).native(uuid(loaded.id), cursor.getLong(0))) }
        }
    }
}
