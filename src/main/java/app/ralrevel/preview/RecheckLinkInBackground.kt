package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recheck the account-state link in the background, off the main thread.
 */
private suspend fun recheckLinkInBackground(graph: PreviewGraph) {
    withContext(Dispatchers.IO) {
        // The caller stays suspended until the recheck finishes on the IO pool.
        recheckLink(graph)
    }
}
