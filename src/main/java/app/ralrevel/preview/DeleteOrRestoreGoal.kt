/*
 * Saves a goal with the given action, and if the store reports the record moved, refetches a
 * comparison copy and saves again with overwrite set.
 */
package app.ralrevel.preview

suspend fun deleteOrRestoreGoal(editor: PersonalEditor, graph: PreviewGraph, action: String): String {
    var current = editor
    repeat(2) { index ->
        val overwrite = index > 0
        try {
            return graph.personal.save(current, current.body, action, overwrite)
        } catch (error: Exception) {
            if (!SaveRebase.moved(error)) throw error
            // The refetch keys on the original editor id, so every retry targets the same goal.
            current = graph.personal.comparison(editor.id, "goal")
        }
    }
    // Reached only when both attempts hit a moved error; this third save forces overwrite.
    return graph.personal.save(current, current.body, action, true)
}
