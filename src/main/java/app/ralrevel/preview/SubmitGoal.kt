/*
 * Saves goal edits through graph.personal.save with version checks and rebases on conflict. The
 * base is either a fresh server copy or the original rebuilt from the expected rev, the generation
 * and a snapshot of the base body. patchedBody overlays only the form fields named in the
 * comma-separated dirty list onto that base. Edits therefore never overwrite other fields that
 * changed on the server. When SaveRebase.moved accepts an error, the code fetches the server copy,
 * reapplies the edits and saves with force. Any other error propagates.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * 送出目標保存：最多三次嘗試，版本移動時取回正本後強制保存。
 *
 * @param fresh 已取回之編輯器；非 null 時直接強制保存，不重試。
 * @return 保存結果字串。
 */
internal suspend fun submitGoal(
    fresh: PersonalEditor?,
    original: PersonalEditor,
    expectedRev: MutableLongState,
    expectedGen: MutableLongState,
    baseBody: MutableState<String>,
    graph: PreviewGraph,
    action: String,
    isNew: Boolean,
    dirty: MutableState<String>,
    text: MutableState<String>,
    period: MutableState<String>,
    startIso: MutableState<String>,
    endIso: MutableState<String>,
): String {
    // 決定傳送基底：若有 fresh 直接用；否則以 expectedRev/Gen 與 baseBody 重建。
    var editor = fresh ?: original.copy(
        rev = expectedRev.longValue,
        generation = expectedGen.longValue,
        body = JSONObject(baseBody.value),
    )
    var force = fresh != null

    // 已有 fresh：直接強制保存，不重試。
    if (force) {
        return graph.personal.save(
            editor,
            patchedBody(isNew, dirty, text, period, startIso, endIso, editor.body),
            action,
            force,
        )
    }

    // Trace: attempt 0 is unforced and fails as moved, so the server copy is fetched. Attempt 1 is
    // forced and, if it fails as moved, triggers a second fetch. The final forced save follows,
    // giving at most three saves.
    repeat(2) { attempt ->
        val retrying = attempt > 0
        try {
            return graph.personal.save(
                editor,
                patchedBody(isNew, dirty, text, period, startIso, endIso, editor.body),
                action,
                force || retrying,
            )
        } catch (error: Exception) {
            // Errors that are not version conflicts are rethrown at once without a retry.
            if (!SaveRebase.moved(error)) throw error
            // 版本已移動：拉伺服器正本，重套本地編輯、強制保存。
            editor = graph.personal.comparison(original.id, "goal")
            force = true
        }
    }
    // 前兩次皆因版本移動失敗：最後一次強制保存。
    return graph.personal.save(
        editor,
        patchedBody(isNew, dirty, text, period, startIso, endIso, editor.body),
        action,
        true,
    )
}

// Copy of source with the dirty fields (all four for a new goal) taken from the form.
private fun patchedBody(
    isNew: Boolean,
    dirty: MutableState<String>,
    text: MutableState<String>,
    period: MutableState<String>,
    startIso: MutableState<String>,
    endIso: MutableState<String>,
    source: JSONObject,
): JSONObject = JSONObject(source.toString()).also {
    // Example: "text,,end" yields {text, end}, so only those two fields come from the form.
    val dirtyValues = dirty.value.split(',').filter(String::isNotEmpty).toSet()
    if (isNew || "text" in dirtyValues) it.put("text", text.value)
    if (isNew || "period" in dirtyValues) it.put("period", period.value)
    if (isNew || "start" in dirtyValues) it.put("start", startIso.value)
    if (isNew || "end" in dirtyValues) it.put("end", endIso.value)
    // A new goal gets all four form fields plus these defaults, whatever the dirty list holds.
    if (isNew) {
        it.put("type", "goal")
        it.put("completed", false)
        // JSONObject.NULL keeps the keys present as JSON null, whereas put with a Kotlin null
        // would remove them.
        it.put("sourceKey", JSONObject.NULL)
        it.put("sourceRevision", JSONObject.NULL)
    }
}
