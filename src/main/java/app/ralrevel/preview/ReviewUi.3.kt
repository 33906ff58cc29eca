package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun save(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    form: MutableState<ReviewForm?>,
    comparison: MutableState<ReviewEditor?>,
    error: MutableState<String?>,
    graph: PreviewGraph,
    writer: ReviewDraftWriter,
    key: String,
    savePatch: (base: ReviewEditor, patch: JSONObject, expectedConflict: Boolean) -> Unit,
    savedAt: MutableState<Long?>,
    saved: MutableState<ReviewEditor?>,
    resolveConflict: Boolean,
) {
    // The flag is set synchronously before launching, so a second tap that arrives before the
    // coroutine runs is ignored.
    if (busy.value) return
    val current = checkNotNull(form.value)
    // When resolving a conflict, the edits are replayed onto the stored version loaded into
    // comparison after a failure. Otherwise they go onto the version the form was opened from.
    val base = if (resolveConflict) checkNotNull(comparison.value) else current.expected
    busy.value = true
    error.value = null

    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // The draft is flushed before the patch, so the draft is on disk even if the save
                // fails.
                writer.flush()
                savePatch(base, over(current, base), resolveConflict)
                graph.store.review(key)
            }
            savedAt.value = System.currentTimeMillis()
            saved.value = result
            form.value = null
            comparison.value = null
            graph.enqueue()
        } catch (e: Exception) {
            // Load the stored version so the user can compare it with the local text.
            comparison.value = withContext(Dispatchers.IO) {
                graph.store.review(key)
            }
            error.value = "Сохранение не завершено; ваш черновик сохранён. Повторите или сравните версии."
        } finally {
            busy.value = false
        }
    }
}

// Applies the edits made in the form on top of the given editor state.
fun over(current: ReviewForm, base: ReviewEditor): JSONObject =
    ReviewStore.patch(
        base.body,
        current.body,
        ReviewStore.difference(current.expected.body, current.body),
    )

private fun analyze(
    graph: PreviewGraph,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    form: MutableState<ReviewForm?>,
    saved: MutableState<ReviewEditor?>,
    error: MutableState<String?>,
    writer: ReviewDraftWriter,
    key: String,
    analyzeReview: (base: ReviewEditor, body: JSONObject) -> Unit,
    savedAt: MutableState<Long?>,
    comparison: MutableState<ReviewEditor?>,
) {
    if (busy.value) return
    // With no open form, the saved version serves as both base and body. If neither exists,
    // nothing happens.
    val current = form.value ?: saved.value?.let { ReviewForm(it, it.body) } ?: return
    // The click time is taken here so that captureRequest can pair it with the request once it
    // completes.
    val trace = graph.store.assistantTimings.captureClick()
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                writer.flush()
                analyzeReview(current.expected, current.body)
                graph.store.assistantTimings.captureRequest(trace)
                graph.store.review(key)
            }
            savedAt.value = null
            saved.value = result
            form.value = null
            comparison.value = null
            graph.enqueue()
        } catch (e: Exception) {
            // A null form means the saved version was being analysed, so its text is not at risk.
            error.value =
                if (form.value == null) "Не удалось запросить анализ. Итог сохранён."
                else "Итог не сохранён на телефоне, анализ не запрашивался. Текст оставлен в форме."
        } finally {
            busy.value = false
        }
    }
}

private fun onLeave(
    done: () -> Unit,
    writer: ReviewDraftWriter,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    key: String,
    error: MutableState<String?>,
) {
    leave(writer, scope, busy, key, error, done)
}
