/*
 * Loads the full conversation JSON named by json's sourceTarget; a missing key throws.
 */
package app.ralrevel.preview

import org.json.JSONObject

suspend fun memoryDetailSourceJson(
    graph: PreviewGraph,
    json: JSONObject,
): JSONObject = ConversationReader(graph.store).full(json.getString("sourceTarget"))
