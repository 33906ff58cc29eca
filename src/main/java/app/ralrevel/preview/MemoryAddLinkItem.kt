/*
 * Renders one selectable header row; tapping it writes that header into the shared target state.
 */
package app.ralrevel.preview

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MemoryAddLinkItem(index: Int, items: List<MemoryHeader>, id: String, target: MutableState<MemoryHeader?>) {
    val h = items[index]
    // The header whose id equals id renders nothing, so it cannot be picked.
    if (h.id != id) TextButton(onClick = { target.value = h }) { Text(h.title) }
}
