package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Choose `new` on the blocking link, then enqueue. The link call never
 * runs on the main thread; only the enqueue after it runs in the caller's
 * context.
 */
internal suspend fun enqueueAfterChoosingNew(graph: PreviewGraph) {
    withContext(Dispatchers.IO) {
        graph.link.choose("new")
        graph.admissionChanged()
    }
    // Reached only if choose and admissionChanged both return normally. A throw from either skips
    // the enqueue.
    graph.enqueue()
}
