/*
 * Builds a MeasurementComparison off the main thread and publishes it to the given Compose state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadComparison(
    graph: PreviewGraph,
    editor: MeasurementEditor,
    comparison: MutableState<MeasurementComparison?>
) {
    // All three reads run inside one readSnapshot block on the IO dispatcher, and the state is set
    // only after that block returns.
    comparison.value = withContext(Dispatchers.IO) { graph.store.readSnapshot {
        val replayed = graph.personal.measurement(editor.id)
        val stored = graph.personal.measurement(editor.id, true)
        // The replayed state takes the stored observation and effective time.
        MeasurementComparison(
            replayed.copy(observation = stored.observation, effectiveAt = stored.effectiveAt),
            stored,
            real(graph.personal.profile(true).body.nullable("weight"))
        )
    } }
}
