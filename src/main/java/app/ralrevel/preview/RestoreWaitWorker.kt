/*
 * Runs the periodic restore check on the IO dispatcher. While waiting, it enqueues the graph's
 * restore; otherwise it cancels its own schedule.
 */
package app.ralrevel.preview

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RestoreWaitWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val graph = (applicationContext as PreviewApplication).graph
        // Success is reported either way; stopping the periodic job relies on cancel.
        if (RestoreWait.waiting(graph)) graph.enqueue() else RestoreWait.cancel(applicationContext)
        Result.success()
    }
}
