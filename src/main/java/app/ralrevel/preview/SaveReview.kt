/*
 * Writes the form on the IO dispatcher, then makes it current and scrolls to item 1; a failure
 * shows the draft error instead.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReview(
    form: ReviewForm,
    listState: LazyListState,
    draftError: String,
    visits: ReviewVisits,
    formState: MutableState<ReviewForm>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { writeReviewForm(visits, form) }
        formState.value = form
        listState.requestScrollToItem(1)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errorState.value = draftError
    } finally {
        // The busy flag clears on every outcome, including cancellation.
        busyState.value = false
    }
}
