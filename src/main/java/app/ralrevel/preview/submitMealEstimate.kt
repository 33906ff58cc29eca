package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitMealEstimate(
    g: PreviewGraph, visit: String, role: String, title: String, text: String,
    photos: List<AuthorPhotoValue>, latest: State<MealEstimateFormState>,
    edits: Int, onState: (MealEstimateFormState) -> Unit,
    error: MutableState<String?>, starting: MutableState<Boolean>,
) {
    try {
        val local = withContext(Dispatchers.IO) { startMealEstimate(g, visit, role, title, text, photos) }
        // Reads latest after the start returns, so edits made meanwhile are kept.
        onState(latest.value.copy(op = local.id, dispatchEdits = edits))
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of showing an error; this catch must precede
        // Exception.
        throw e
    } catch (e: Exception) {
        // Clears the pending basis; the fallback text covers exceptions without a message.
        onState(latest.value.copy(pendingSig = null, pendingEdits = null))
        error.value = e.message ?: "Оценка не запущена"
    } finally {
        // The starting flag is cleared on every outcome, including cancellation.
        starting.value = false
    }
}
