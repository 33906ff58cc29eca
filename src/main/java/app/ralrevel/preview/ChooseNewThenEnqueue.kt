package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Choose `new` on the blocking link, then — and only then — enqueue.
 * No link work runs on the main thread.
 */
internal suspend fun chooseNewThenEnqueue(graph: PreviewGraph) {
    withContext(Dispatchers.IO) {
        graph.link.choose("new")
        graph.admissionChanged()
    }
    // Runs back in the caller's context, only after both IO calls succeed.
    graph.enqueue()
}
