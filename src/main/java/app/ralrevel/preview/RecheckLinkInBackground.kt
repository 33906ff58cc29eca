package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recheck the account-state link in the background, off the main thread.
 */
internal suspend fun recheckLinkInBackground(graph: PreviewGraph) {
    withContext(Dispatchers.IO) {
        // The caller stays suspended until the recheck finishes on the IO pool.
        recheckLink(graph)
    }
}

/** Reads the link record again and re-derives the hold from it. */
private fun recheckLink(graph: PreviewGraph) {
    graph.hold.refresh()
}
