package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the native day summary when the emitted stamp differs from the last
 * loaded one. A missing summary or an error state also triggers a reload.
 */
internal class DaySummaryCollector(
    private val lastStamp: Ref.LongRef,
    private val uiState: MutableState<DaySummaryUiState>,
    private val loadGate: TokenLoadGate,
    private val graph: PreviewGraph,
    private val day: LocalDate,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val shouldRefresh =
            uiState.value.summary == null ||
                value != lastStamp.element ||
                uiState.value.error
        if (shouldRefresh) {
            // The stored stamp is whatever the load returns, not the emitted value. So a later
            // emission equal to the loaded stamp, with a summary present and no error, skips the
            // reload.
            lastStamp.element = daySummaryPanelLoad(loadGate, graph, day, uiState)
        }
    }

}
