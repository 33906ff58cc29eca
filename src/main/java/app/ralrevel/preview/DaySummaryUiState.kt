/*
 * Holds day summary panel state; the loading placeholder shows only while no summary and no error.
 */
package app.ralrevel.preview

data class DaySummaryUiState(
    val summary: NativeDaySummary? = null,
    val loading: Boolean = true,
    val error: Boolean = false,
) {
    val showLoadingPlaceholder: Boolean
        get() = summary == null && !error
}
