/*
 * Fetches the source conversation JSON and publishes a caption plus optional text into full.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun memoryDetailFull(
    graph: PreviewGraph,
    json: JSONObject,
    full: MutableState<Pair<String, String?>?>,
) {
    // The JSON read runs on the IO dispatcher; full is written after withContext returns, back on
    // the caller's context.
    val j = withContext(Dispatchers.IO) { memoryDetailSourceJson(graph, json) }
    full.value =("Источник · ${j.getString("author")} · ${j.getString("day")}" to
        j.nullable("text"))
}
