/*
 * Runs collection slices while the lifecycle is at least RESUMED and restarts from scratch
 * whenever request() is called. Each slice calls collect repeatedly until the collector reports
 * nothing more, the run limit is reached, a source stalls too often, or the time budget expires.
 * Per-key stall counts come from each pass's advanced map, and a global stall count comes from
 * comparing positions() snapshots taken around a timed-out slice. running and notice expose
 * progress to observers.
 */
package app.ralrevel.preview

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal class ForegroundCollection(
    private val positions: suspend () -> Map<String, HealthCursor>,
    private val collect: suspend (Lifecycle, MutableSet<CollectorSource>) -> ForegroundPass
) {
    /**
     * Counter rather than a flag, so every request yields a new value; collectLatest then cancels
     * the current work and starts over with fresh stall counts.
     */
    private val requests = MutableStateFlow(0L)
    val running = MutableStateFlow(false)
    val notice = MutableStateFlow<String?>(null)

    fun request() {
        requests.value += 1L
    }

    suspend fun bind(
        lifecycle: Lifecycle,
        maxRuns: Int = 64,
        budgetMs: Long = 60_000L,
        slicePauseMs: Long = 1_000L,
        runPauseMs: Long = 50L,
        stallBackoffMs: Long = 1_000L,
        maxStalls: Int = 3
    ) {
        require(maxRuns > 0 && budgetMs > 0L && maxStalls > 0)
        require(slicePauseMs > 0L && runPauseMs > 0L && stallBackoffMs > 0L)
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The initial value 0 also starts a run each time the lifecycle resumes.
            requests.collectLatest {
                running.value = true
                notice.value = null
                val failed = mutableSetOf<CollectorSource>()
                val stalls = mutableMapOf<String, Int>()
                var globalStalls = 0
                try {
                    while (currentCoroutineContext().isActive) {
                        val before = positions()
                        // Yields true when the collector has nothing more, false on the run limit
                        // or a stall limit, and null when budgetMs runs out.
                        val completed = withTimeoutOrNull(budgetMs) {
                            repeat(maxRuns) {
                                val pass = collect(lifecycle, failed)
                                if (!pass.more) return@withTimeoutOrNull true
                                pass.advanced.forEach { (key, progressed) ->
                                    if (progressed) stalls.remove(key) else stalls[key] = (stalls[key] ?: 0) + 1
                                }
                                val localStalls = stalls.values.maxOrNull() ?: 0
                                if (localStalls >= maxStalls) return@withTimeoutOrNull false
                                if (localStalls > 0) {
                                    // Exponential backoff capped at 16 times the base; for
                                    // example, localStalls 2 with stallBackoffMs 1000 waits 2000
                                    // ms.
                                    delay(stallBackoffMs * (1L shl minOf(localStalls - 1, 4)))
                                }
                                delay(runPauseMs)
                            }
                            false
                        }
                        if (completed == true) break
                        if (completed == null) {
                            // Only a timed-out slice counts as a global stall, and only when no
                            // position moved during it.
                            if (positions() == before) globalStalls += 1 else globalStalls = 0
                            if (globalStalls >= 1 && globalStalls < maxStalls) {
                                delay(stallBackoffMs * (1L shl minOf(globalStalls - 1, 4)))
                            }
                        } else {
                            globalStalls = 0
                        }
                        if (globalStalls >= maxStalls || stalls.values.any { it >= maxStalls }) {
                            notice.value = "Сбор приостановлен: источник не продвигает чтение. Повторите позже или проверьте доступ к источнику."
                            break
                        }
                        notice.value = "Сбор продолжается автоматически, пока приложение открыто."
                        delay(slicePauseMs)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that restarts and lifecycle stops still cancel the loop instead
                    // of being reported as errors.
                    throw e
                } catch (e: Exception) {
                    // Any other failure ends this collection pass and is reported in the notice.
                    notice.value = "Сбор прерван из-за ошибки. Повторите позже."
                } finally {
                    running.value = false
                    // Clears only the transient "continuing" notice and leaves stop and error
                    // notices visible.
                    if (notice.value?.startsWith("Сбор продолжается") == true) notice.value = null
                }
            }
        }
    }
}
