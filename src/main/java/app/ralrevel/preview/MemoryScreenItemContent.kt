/*
 * Renders one memory category as an outlined, clickable card in a lazy list, with the index the
 * list passes in picking the category string. Its click handler is built from the category and
 * three shared mutable states. That handler is remembered until any of those four keys changes.
 * The content gets the category together with the whole counts map, which is shared by every row.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class MemoryScreenItemContent(
    private val items: List<String>,
    private val categoryDelegate: MutableState<*>,
    private val afterDelegate: MutableState<*>,
    private val resetDelegate: MutableState<*>,
    private val counts: Map<*, *>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val category =
            items[i]
        val shape = MaterialTheme.shapes.medium
        val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        // A category "notes" gets the tag "memory-section-notes", so two rows with equal strings
        // share one tag.
        val modifier = Modifier.testTag("memory-section-$category")
        val memoryCardClick = remember(categoryDelegate, category, afterDelegate, resetDelegate) {
            MemoryCardClick(category, categoryDelegate, afterDelegate, resetDelegate)
        }
        val memoryCardContent = MemoryCardContent(category, counts)
        Card(onClick = memoryCardClick, modifier = modifier, shape = shape, colors = colors, border = border, content = memoryCardContent)
    }
}
