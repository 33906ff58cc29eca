/*
 * Turns each emitted Long into one day's totals, trying three sources in turn, then publishes the
 * outcome to the shared states: totals on success, a failure flag otherwise.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

import app.ralrevel.preview.calc.DayTotals

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Resolves one per-day totals emission into the visible row. Startup reads answer first when
 * present; otherwise totals come from cache or the background summary reader.
 */
internal class DaySummaryRowCollector(
  private val scope: CoroutineScope,
  private val startup: StartupReads?,
  private val day: LocalDate,
  private val graph: PreviewGraph,
  private val totalsState: MutableState<DayTotals?>,
  private val failedState: MutableState<Boolean>,
) : FlowCollector<Long> {
  override suspend fun emit(value: Long) {
    val result =
        runCatching {
              // Each falls back on null: startup reads, then cache for this day and value, then a
              // read on the IO dispatcher.
              startup?.totals(day, value)
                  ?: graph.daySummaryCache.peek(day, value)?.second?.totals
                  ?: withContext(Dispatchers.IO) { loadDaySummaryTotals(graph, day) }
            }
    if (result.isSuccess) {
      totalsState.value = result.getOrThrow()
      failedState.value = false
    }
    result.exceptionOrNull()?.let { error ->
      if (error is CancellationException) {
        // Rethrown so cancellation ends collection rather than flagging failure.
        throw error
      }
      // Earlier totals are left showing.
      failedState.value = true
    }
  }
}
