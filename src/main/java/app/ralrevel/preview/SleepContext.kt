package app.ralrevel.preview

import org.json.JSONObject

// Best-effort read: any failure yields null.
fun readSleepContext(graph: PreviewGraph): JSONObject? =
    runCatching { graph.reader.context() }.getOrNull()
