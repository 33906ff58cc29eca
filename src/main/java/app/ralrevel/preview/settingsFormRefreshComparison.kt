/*
 * Reads the settings comparison on the IO dispatcher and stores the result in the given state.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The state is written after withContext returns, on the caller's context.
 */
internal suspend fun settingsFormRefreshComparison(
    graph: PreviewGraph,
    comparison: MutableState<SettingsEditor?>,
) = settingsFormSetComparison(
    comparison,
    withContext(Dispatchers.IO) { graph.settings.comparison() },
)

private fun settingsFormSetComparison(state: MutableState<SettingsEditor?>, editor: SettingsEditor) {
    state.value = editor
}
