/*
 * Renders one history row as a text button labelled by MemoryHistoryEntryLabel, whose click
 * handler is a MemoryHistoryToggle built from that entry and the shared selection state.
 */
package app.ralrevel.preview

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MemoryHistoryItemContent(
    private val past: List<MemoryPast>,
    private val selectedDelegate: MutableState<MemoryPast?>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // An index outside the bounds of past throws IndexOutOfBoundsException.
        val itemPast = past[index]
        TextButton(
            // The click handler is remembered per history entry.
            onClick = remember(itemPast) { MemoryHistoryToggle(itemPast, selectedDelegate) },
        ) {
            MemoryHistoryEntryLabel(itemPast)
        }
    }
}
