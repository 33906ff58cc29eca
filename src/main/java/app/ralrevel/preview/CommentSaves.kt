package app.ralrevel.preview

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App-scoped save queue: tracks saves in flight by key and the outcome of
 * the last save of each visit.
 */
object CommentSaves {
    data class Save(val visit: String, val version: Long)

    /** [version] is the version saved; [id] the uuid of the saved bytes,
     * null on failure; [error] the failure's message or class name; [at]
     * the time on the monotonic clock, used to age entries out.
     */
    data class Outcome(val version: Long, val id: String?, val error: String?, val at: Long = SystemClock.elapsedRealtime())

    /**
     * SupervisorJob keeps one failed save from cancelling the others, and the Main dispatcher
     * keeps every map write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** key -> the save running now. */
    val running = mutableStateMapOf<String, Save>()

    /** visit -> how its last save ended. */
    val outcomes = mutableStateMapOf<String, Outcome>()

    fun start(key: String, visit: String, version: Long, durable: () -> Unit, save: () -> ByteArray) {
        if (key in running) return         // one save per key at a time
        // Drop outcomes older than ten minutes.
        val now = SystemClock.elapsedRealtime()
        /**
         * Pruning runs only when a save starts, so stale outcomes stay until then; the cutoff is
         * 600,000 ms.
         */
        for (it in outcomes.filterValues { now - it.at > 10 * 60_000L }.keys.toList()) outcomes.remove(it)
        running[key] = Save(visit, version)
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { save() } }
            if (result.isSuccess) durable()    // only on success
            // Keyed by visit, so a later save of the same visit replaces this outcome.
            outcomes[visit] = Outcome(version, result.getOrNull()?.let(::uuid), result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName })
            // Cleared after the outcome is written, so observers always see one of them.
            running.remove(key)
        }
    }
}
