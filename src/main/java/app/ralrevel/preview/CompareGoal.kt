/*
 * Loads the comparison copy of an editor's goal on the IO dispatcher and puts the result, or the
 * failure message, into Compose state, then clears the busy flag.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun compareGoal(graph: PreviewGraph, editor: PersonalEditor, comparison: MutableState<PersonalEditor?>, compareError: MutableState<String?>, compareBusy: MutableState<Boolean>) {
    runCatching { withContext(Dispatchers.IO) { graph.personal.comparison(editor.id, "goal") } }
        .onSuccess { comparison.value = it }
        .onFailure {
            // Cancellation must propagate instead of being shown as an error
            if (it is CancellationException) throw it
            compareError.value = it.message
        }
    // Runs after success or a shown failure; a rethrown cancellation skips it.
    compareBusy.value = false
}
