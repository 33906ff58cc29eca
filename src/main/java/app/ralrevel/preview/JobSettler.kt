package app.ralrevel.preview

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

// Waits up to five seconds for the job to finish; null when it did not.
internal class JobSettler(private val job: Job) {
    /**
     * A timeout stops only the wait; the job may keep running.
     */
    suspend fun settle(): Unit? =
        withTimeoutOrNull(5_000) { job.join() }
}
