/*
 * Reads the comparison record for the editor's id and kind on the IO dispatcher, then stores the
 * result in the given Compose state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPersonalComparison(
    graph: PreviewGraph,
    editor: PersonalEditor,
    comparison: MutableState<PersonalEditor?>
) {
    comparison.value = withContext(Dispatchers.IO) {
        graph.personal.comparison(editor.id, editor.kind)
    }
}
