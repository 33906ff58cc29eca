/*
 * Saves an edited entry. A new entry goes straight to create. An existing one is saved against the
 * shown editor. When SaveRebase.moved recognizes the error, the latest copy is reloaded and
 * authorEditorContentPatched reapplies the recorded changes onto its value. At most three saves
 * are made, and any other error propagates at once.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal suspend fun submitAuthorEditor(
    creating: Boolean,
    graph: PreviewGraph,
    kind: String,
    next: AuthorValue,
    shown: AuthorEditor,
    editor: AuthorEditor,
    mode: String,
    valueState: MutableState<AuthorValue>,
    timeChanged: MutableState<Boolean>,
    exerciseChanged: MutableState<Boolean>,
    mealChanged: MutableState<Boolean>,
    titleChanged: MutableState<Boolean>,
    titleNull: MutableState<Boolean>,
    title: MutableState<String>,
    textChanged: MutableState<Boolean>,
    textNull: MutableState<Boolean>,
    text: MutableState<String>,
): ByteArray {
    if (creating) return graph.authors.create(kind, next)
    var pair: Pair<AuthorEditor, AuthorValue> = shown to next
    // When the stored entry moved underneath us, reload it, reapply the edits and save again.
    repeat(2) { index ->
        try {
            // index > 0 passes true only on the save after a reload.
            return graph.authors.save(pair.first, pair.second, index > 0)
        } catch (error: Exception) {
            if (!SaveRebase.moved(error)) throw error
        }
        // Reloads by the target id of next, which stays fixed across attempts.
        val latest = graph.authors.load(next.target.uuid())
        pair =
            latest to
                authorEditorContentPatched(
                    creating,
                    editor,
                    mode,
                    valueState,
                    timeChanged,
                    exerciseChanged,
                    mealChanged,
                    titleChanged,
                    titleNull,
                    title,
                    textChanged,
                    textNull,
                    text,
                    latest.value,
                )
    }
    // Third save sits outside the catch, so a moved error here reaches the caller.
    return graph.authors.save(pair.first, pair.second, true)
}
