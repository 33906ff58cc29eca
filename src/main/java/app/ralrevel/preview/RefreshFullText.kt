package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the full text of the target on IO and stores it in [fullText]. */
internal suspend fun refreshFullText(
    g: PreviewGraph,
    target: FeedbackTarget?,
    fullText: MutableState<String?>,
) {
    val text = withContext(Dispatchers.IO) { g.feedback.store.fullText(target!!) }
    // Assigned after withContext returns, so the state is written on the caller's dispatcher, not
    // IO.
    fullText.value = text
}
