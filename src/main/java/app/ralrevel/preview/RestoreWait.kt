/*
 * Decides whether a restore is still waiting and manages the unique periodic WorkManager job that
 * RestoreWaitWorker runs to check again.
 */
package app.ralrevel.preview

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Periodic, network-constrained check that re-enqueues a restore while the replica is not hydrated. */
object RestoreWait {
    const val WORK = "diary-preview-restore-wait"

    /**
     * Waiting means restore mode, a replica that is not hydrated, and no hold reason. Any
     * exception while reading these counts as not waiting.
     */
    fun waiting(graph: PreviewGraph): Boolean = runCatching {
        graph.link.mode == "restore" && !graph.replicaHydrated && graph.hold.reason() == null
    }.getOrElse { false }

    /**
     * KEEP leaves an already scheduled job untouched, so repeated calls do not reset its 15-minute
     * period.
     */
    fun schedule(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RestoreWaitWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build(),
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }
}
