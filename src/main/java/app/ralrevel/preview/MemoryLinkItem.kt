/*
 * Renders the link entry at a position in the list as a memory link card.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlin.collections.IndexedValue
import org.json.JSONObject

@Composable
fun LazyItemScope.MemoryLinkItem(
    index: Int,
    items: List<IndexedValue<JSONObject>>,
    graph: PreviewGraph,
    onNavigate: (memoryId: String) -> Unit,
    busy: MutableState<Boolean>
) {
    val indexed = items[index]
    // The test tag uses the entry's IndexedValue index rather than its list position, and the card
    // is enabled only while busy is false.
    MemoryLinkCard(
        graph,
        indexed.value,
        "memory-link-current-${indexed.index}",
        onNavigate,
        !busy.value
    )
}
