package app.ralrevel.preview

import org.json.JSONObject

// Best-effort read: any failure yields null.
fun readContext(graph: PreviewGraph): JSONObject? =
    runCatching { graph.reader.context() }.getOrNull()
