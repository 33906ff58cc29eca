package app.ralrevel.preview

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws the entry's icon at 20.dp in the given tint.
 */
internal class EntryTintIcon(
    private val entry: DayEntry,
) {
    @Composable
    fun Content(tint: Color) {
        // The size is fixed at 20.dp, so only the tint varies between callers.
        EntryIcon(entry, Modifier.size(20.dp), tint)
    }
}
