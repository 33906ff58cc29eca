/*
 * Runs one collection pass from the application's graph under WorkManager. When collect() returns
 * true, it enqueues more work and blocks on that enqueue's result before reporting success, and
 * any ordinary exception becomes a retry.
 */
package app.ralrevel.preview

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

internal class PreviewCollectorWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return try {
            val graph = (applicationContext as PreviewApplication).graph
            if (graph.collectors.collect()) graph.collectors.enqueue().result.get()
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure is retried with the worker's backoff.
            Result.retry()
        }
    }
}
