package app.ralrevel.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun MemoryChoice(
    label: String,
    value: String?,
    choices: List<String>,
    enabled: Boolean = true,
    shown: String = label,
    onValue: (String?) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            // The weight lets the text fill the row, which keeps the arrow icon at the right edge.
            Text(
                "$shown: ${memoryChoiceLabel(label, value)}",
                modifier = Modifier.weight(1f)
            )
            Icon(Icons.Outlined.ExpandMore, null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The current value is always offered, even when it is not among the choices.
            (choices + value).distinct().forEach {
                // A null value is listed as an item too, and picking it passes null to onValue.
                // distinct keeps the first occurrence of each entry, so a value missing from
                // choices appears last.
                DropdownMenuItem(
                    text = { Text(memoryChoiceLabel(label, it)) },
                    onClick = { onValue(it); expanded = false }
                )
            }
        }
    }
}
