/*
 * Reads a source revision for sourceTarget; a null sid or rev, a missing key or any failed read
 * yields null.
 */
package app.ralrevel.preview

import org.json.JSONObject

suspend fun memoryDetailSource(
    graph: PreviewGraph,
    json: JSONObject,
    sid: String?,
    rev: Long?,
): MemorySource? = runCatching {
    MemorySourceReader(graph.store, graph.directory)
        .read(json.getString("sourceTarget"), sid!!, rev!!)
}.getOrNull()
