/*
 * Fetches the JSON object for one past entry through MemoryReader.
 */
package app.ralrevel.preview

import org.json.JSONObject

private suspend fun memoryHistoryPastJson(g: PreviewGraph, p: MemoryPast): JSONObject = MemoryReader(g.store).past(p)
