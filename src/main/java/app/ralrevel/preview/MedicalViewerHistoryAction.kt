/*
 * Opens a historical version by storing the chosen version in the historical state and clearing
 * the details flag.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

private class MedicalViewerHistoryAction(
    private val version: Long,
    private val historical: MutableState<Long?>,
    private val details: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        historical.value = version
        details.value = false
    }
}
