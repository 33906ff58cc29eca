package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the restore-wait work on a background thread. It then schedules the restore wait and enqueues a
 * pass on the thread this coroutine resumes on.
 */
suspend fun restoreWaitAndEnqueue(g: PreviewGraph) {
    // The returned block runs to completion on IO before the wait is scheduled and a pass is
    // enqueued.
    withContext(Dispatchers.IO) { restoreWaitBlock(g)() }
    RestoreWait.schedule(g.context)
    g.enqueue()
}

/** The work restoreWaitAndEnqueue runs first: choose `restore` on the blocking link. */
private fun restoreWaitBlock(g: PreviewGraph): () -> Unit = { chooseRestore(g) }
