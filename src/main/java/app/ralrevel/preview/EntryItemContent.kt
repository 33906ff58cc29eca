package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Row body of the entries list. A hideable entry with a long-press callback gets a remembered
 * dismiss-then-long-press action, otherwise none; every row gets a remembered dismiss-then-open action.
 */
internal class EntryItemContent(
    private val items: List<DayEntry>,
    private val onLongPress: ((DayEntry) -> Unit)?,
    private val onDismiss: () -> Unit,
    private val onOpen: (DayEntry) -> Unit,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Both conditions must hold. An entry that is not hideable gets no long-press action, even
        // when a callback exists.
        val longPress = if (onLongPress != null && hideable(entry)) {
            // Keyed on every captured value, so a new callback or entry rebuilds the action.
            remember(onDismiss, onLongPress, entry) { DismissThenLongPress(onDismiss, onLongPress, entry) }
        } else null
        val open = remember(onDismiss, onOpen, entry) { DismissThenOpen(onDismiss, onOpen, entry) }
        EntryRow(entry, longPress, open)
    }
}
