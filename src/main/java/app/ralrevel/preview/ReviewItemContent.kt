/*
 * Renders the memory at index i of items as a link row, with an open action built from that memory
 * and the shared openedMemoryId state.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ReviewItemContent(
    private val items: List<MemoryHeader>,
    private val openedMemoryId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val memory = items[i]
        // Remembered on both the state and the memory, so the action is rebuilt only when either
        // changes.
        val openMemory = remember(openedMemoryId, memory) { ReviewMemoryOpenAction(memory, openedMemoryId) }
        ReviewMemoryLinkRow(memory, openMemory)
    }
}
