/*
 * Renders one backlink as a tagged button that passes its memory to the navigation callback when
 * clicked.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun LazyItemScope.MemoryBacklinkItem(
    index: Int,
    items: List<MemoryHeader>,
    onNavigate: (memoryId: String) -> Unit
) {
    val memory = items[index]
    // The click handler is rebuilt only when the callback or the memory changes.
    val open = remember(onNavigate, memory) { MemoryBacklinkClick(onNavigate, memory) }
    TextButton(
        onClick = open,
        modifier = Modifier.testTag("memory-backlink")
    ) { MemoryBacklinkLabel(memory) }
}
