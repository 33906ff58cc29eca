/*
 * Lists the saved versions of the given story JSON through SavedReportReader on graph.store.
 */
package app.ralrevel.preview

import org.json.JSONObject

internal class StoryVersionsLoader(private val graph: PreviewGraph, private val json: JSONObject) {
    fun load(): List<StoryHeader> = SavedReportReader(graph.store).versions(json)
}
