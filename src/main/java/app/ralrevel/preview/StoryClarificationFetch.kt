/*
 * Wraps one call that loads a story's clarifications from the graph's store; doc must be non-null
 * when invoked.
 */
package app.ralrevel.preview

import org.json.JSONObject

internal class StoryClarificationFetch(
    private val g: PreviewGraph,
    private val id: String,
    private val slides: List<JSONObject>,
    private val doc: JSONObject?,
) {
    suspend operator fun invoke(): StoryClarifications =
        loadStoryClarifications(g.store, id, slides, doc!!)
}
