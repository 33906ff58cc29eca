/*
 * Renders one memory header as an outlined, clickable Material 3 card inside a lazy list, with the
 * index the list passes in picking the MemoryHeader. The preview text is cleaned once per preview
 * string. The click handler is kept across recompositions until the selection state or the item
 * changes. The cleaned text goes to the card's content.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class MemoryScreenHeaderItem(
    val items: List<MemoryHeader>,
    val selectedDelegate: MutableState<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or the lookup throws.
        val item =
            items[i]
        // Collapses runs of blank lines in the preview before trimming it.
        val text =
            remember(item.preview) { item.preview.replace("\n{2,}".toRegex(), "\n").trim() }
        val shape = MaterialTheme.shapes.medium
        val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        val memoryHeaderClick = remember(selectedDelegate, item) {
            MemoryHeaderClick(item, selectedDelegate)
        }
        val memoryHeaderContent = MemoryHeaderContent(item, text)
        Card(onClick = memoryHeaderClick, shape = shape, colors = colors, border = border, content = memoryHeaderContent)
    }
}
