/*
 * Pure transitions for the day-summary UI state. A cached or last loaded summary stays shown
 * through reloads and failures, while the loading and error flags track the latest attempt.
 * Cancellation is rethrown rather than turned into an error.
 */
package app.ralrevel.preview

import java.util.concurrent.CancellationException

/** Last successful summary is the only fallback; failed reload never clears it. */
object DaySummaryStateMachine {
    fun initial(cached: NativeDaySummary?): DaySummaryUiState =
        if (cached != null) DaySummaryUiState(cached, false, false) else DaySummaryUiState(null, true, false)

    /**
     * The error flag survives a reload only while a summary is still shown.
     */
    fun onReloadStart(current: DaySummaryUiState): DaySummaryUiState =
        current.copy(loading = true, error = current.summary != null && current.error)

    fun onLoadSuccess(value: NativeDaySummary): DaySummaryUiState =
        DaySummaryUiState(value, false, false)

    fun onLoadFailure(current: DaySummaryUiState, throwable: Throwable): DaySummaryUiState {
        if (throwable is CancellationException) throw throwable
        return DaySummaryUiState(current.summary, false, true)
    }
}
