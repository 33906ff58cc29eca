package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the report on this phone on IO; nothing is sent. A record whose
 * status is retryable is retried under its own id instead of submitting a
 * new one; a refused retry fails with `feedback_busy`. On success the local
 * id is kept, on failure an error message is shown.
 */
internal suspend fun saveFeedback(
    cur: FeedbackLocal?,
    g: PreviewGraph,
    target: FeedbackTarget?,
    reason: String,
    note: String?,
    localId: MutableState<String?>,
    en: Boolean,
    error: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null cur or non-retryable status always submits a new record.
            val id = if (cur != null && cur.status in AiFeedbackStore.RETRYABLE) {
                // When retry returns false, check throws IllegalStateException with message
                // feedback_busy, which runCatching turns into a failure.
                check(g.feedback.retry(cur.id)) { "feedback_busy" }
                cur.id
            } else g.feedback.submit(target!!, reason, note.orEmpty()).id
            id
        }
    }
    result.onSuccess { localId.value = it }
    // Every failure, including a refused retry, shows the same message and leaves localId
    // unchanged.
    if (result.exceptionOrNull() != null) {
        error.value = if (en) {
            "The report could not be saved on this phone; nothing was sent. The reason and comment are kept."
        } else {
            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0436\u0430\u043b\u043e\u0431\u0443 \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435; \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e. \u041f\u0440\u0438\u0447\u0438\u043d\u0430 \u0438 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439 \u043e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u044b."
        }
    }
}
