/*
 * Saves the typed comment on an IO thread, then either clears the field and calls graph.enqueue,
 * or puts the failure message in the error state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveComment(
    graph: PreviewGraph,
    editor: MeasurementEditor,
    comment: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching { withContext(Dispatchers.IO) { graph.personal.comment(editor.id, comment.value) } }
        .onSuccess { comment.value = ""; graph.enqueue() }
        // Cancellation is passed on; other failures are shown to the user.
        .onFailure { if (it is CancellationException) throw it; error.value = it.message }
    // busy is reset after both success and ordinary failure, but not when a cancellation is
    // rethrown.
    busy.value = false
}
