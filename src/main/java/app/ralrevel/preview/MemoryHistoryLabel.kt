/*
 * Shows a past memory entry as plain text using its label.
 */
package app.ralrevel.preview

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun MemoryHistoryLabel(p: MemoryPast) {
    Text(p.label)
}
