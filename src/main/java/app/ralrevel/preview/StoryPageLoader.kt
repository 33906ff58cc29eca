package app.ralrevel.preview

import androidx.compose.runtime.MutableState

/** Loads one page of saved story headers for the selected period, after the given cursor. */
private class StoryPageLoader(
    private val graph: PreviewGraph,
    private val period: MutableState<String>,
    private val after: MutableState<String>,
) {
    /**
     * Reads period and cursor when called, so each load uses whatever values the state holds at
     * that moment.
     */
    suspend fun load(): List<StoryHeader> = SavedReportReader(graph.store).page(period.value, after.value)
}
