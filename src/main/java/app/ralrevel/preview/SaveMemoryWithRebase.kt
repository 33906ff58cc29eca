/*
 * Saves an edited memory, and when the stored copy has moved, reloads it and saves the edit
 * rebased onto it, making up to three tries.
 */
package app.ralrevel.preview

import org.json.JSONObject

suspend fun saveMemoryWithRebase(
    expected: MemoryEditor,
    confirmed: Boolean,
    store: MemoryStore,
    id: String,
    keepDraft: Boolean,
    saveMemory: (MemoryEditor, JSONObject, JSONObject, String, Boolean) -> Unit,
    form: MemoryForm,
    action: String
): Pair<MemoryEditor, Boolean> {
    var current = expected
    var saved = false
    if (confirmed) saveMemory(current, form.body, form.links, action, confirmed)
    else {
        // When the stored memory moved underneath the edit, reload it and rebase the changes onto it.
        for (attempt in 0 until 2) {
            try {
                // Retries send the body that changedOver builds from the expected, edited and
                // reloaded bodies, keep the reloaded links unless the form's links differ
                // canonically, and pass confirmed as true.
                if (attempt == 0) saveMemory(current, form.body, form.links, action, confirmed)
                else saveMemory(
                    current,
                    changedOver(form.expected.body, form.body, current.body),
                    if (canonical(form.links) == canonical(form.expected.links)) current.links
                    else form.links,
                    action,
                    true
                )
                saved = true
                break
            } catch (e: Exception) {
                // Only moved errors are retried, and each one reloads current first.
                if (!SaveRebase.moved(e)) throw e
                current = store.load(id)
            }
        }
        // When both attempts hit moved errors, one last rebased save runs with nothing catching
        // its failure.
        if (!saved) saveMemory(
            current,
            changedOver(form.expected.body, form.body, current.body),
            if (canonical(form.links) == canonical(form.expected.links)) current.links
            else form.links,
            action,
            true
        )
    }
    val loaded = store.load(id)
    // True when no draft is kept or writing the visit succeeded.
    val draftStored = !keepDraft || runCatching {
        store.writeVisit(MemoryForm(loaded, form.body, form.links))
    }.isSuccess
    return loaded to draftStored
}
