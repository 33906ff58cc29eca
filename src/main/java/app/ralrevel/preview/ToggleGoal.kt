/*
 * Flips a goal's completed flag and saves it, retrying against a refetched comparison copy when
 * the store reports the record moved, with overwrite set on every retry.
 */
package app.ralrevel.preview

import org.json.JSONObject

suspend fun toggleGoal(editor: PersonalEditor, graph: PreviewGraph): String {
    var current = editor
    repeat(2) { index ->
        val overwrite = index > 0
        try {
            // The body is copied through its JSON text so the editor's object stays untouched, and
            // the flag is read from the current copy so a retry inverts the refetched value.
            val body = JSONObject(current.body.toString()).put("completed", !current.body.getBoolean("completed"))
            return graph.personal.save(current, body, "put", overwrite)
        } catch (error: Exception) {
            if (!SaveRebase.moved(error)) throw error
            current = graph.personal.comparison(editor.id, "goal")
        }
    }
    // Reached only after two moved errors; toggles the latest comparison copy and saves with
    // overwrite.
    val body = JSONObject(current.body.toString()).put("completed", !current.body.getBoolean("completed"))
    return graph.personal.save(current, body, "put", true)
}
