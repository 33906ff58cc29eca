/*
 * Writes an edited goal on the IO dispatcher, then enqueues graph work and notifies the caller; on
 * failure the message goes to compareError instead.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveGoal(graph: PreviewGraph, fresh: PersonalEditor, onResolved: () -> Unit, compareError: MutableState<String?>) {
    runCatching {
        // A deleted editor is sent as a delete and any other as a put, along with its body.
        withContext(Dispatchers.IO) { graph.personal.save(fresh, fresh.body, if (fresh.deleted) "delete" else "put", true) }
    }
        .onSuccess {
            graph.enqueue()
            onResolved()
        }
        .onFailure {
            // Cancellation must propagate instead of being shown as an error
            if (it is CancellationException) throw it
            compareError.value = it.message
        }
}
