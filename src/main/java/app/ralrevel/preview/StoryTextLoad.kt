/*
 * Fetches a story's text column on the IO dispatcher, then writes it into Compose state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class StoryTextLoad(
    private val g: PreviewGraph,
    private val id: String,
    private val column: String,
    private val text: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Nothing is caught here, so a failed fetch leaves text unchanged and the exception
        // reaches the caller.
        val loadedText = withContext(Dispatchers.IO) { StoryTextFetch(g, id, column)() }
        text.value = loadedText
    }
}
