package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connect on the blocking link, off the main thread.
 */
internal suspend fun connectInBackground(graph: PreviewGraph) {
    withContext(Dispatchers.IO) {
        // withContext rethrows any exception from connect to the suspended caller.
        graph.link.connect()
    }
}
