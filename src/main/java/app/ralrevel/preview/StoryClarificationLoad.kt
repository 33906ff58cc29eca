/*
 * Loads story clarifications on the IO dispatcher and publishes them into Compose state, raising
 * an error flag instead when the load throws.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private class StoryClarificationLoad(
    private val slides: List<JSONObject>,
    private val g: PreviewGraph,
    private val id: String,
    private val doc: JSONObject?,
    private val clar: MutableState<StoryClarifications?>,
    private val clarError: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // With no slides nothing is fetched, so clar and clarError keep whatever values they
        // already had.
        if (slides.isEmpty()) return
        // Cancellation is rethrown so the coroutine still stops; any other exception only sets
        // clarError and leaves clar unchanged.
        try {
            val loaded = withContext(Dispatchers.IO) { StoryClarificationFetch(g, id, slides, doc)() }
            clar.value = loaded
            clarError.value = false
        } catch (e: CancellationException) { throw e } catch (_: Exception) { clarError.value = true }
    }
}
