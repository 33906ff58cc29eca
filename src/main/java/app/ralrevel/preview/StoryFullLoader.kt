/*
 * Fetches the full saved story JSON for id through SavedReportReader.
 */
package app.ralrevel.preview

import org.json.JSONObject

internal class StoryFullLoader(private val graph: PreviewGraph, private val id: String) {
    fun load(): JSONObject = SavedReportReader(graph.store).full(id)
}
