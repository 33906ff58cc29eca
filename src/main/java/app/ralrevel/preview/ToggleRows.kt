/*
 * Draws two labeled rows, one for a checkbox and one for a radio button. In each, the whole row
 * handles the click and carries the accessibility role, while the inner control only shows the
 * state.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun CheckRow(checked: Boolean, label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // Putting toggleable on the row and passing null to the Checkbox makes the row one touch
    // target. The end padding widens the clickable area past the label.
    Row(modifier = modifier.toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled, modifier = Modifier.padding(12.dp))
        // A disabled label is drawn at 0.38 alpha of the current content color. An enabled one
        // keeps full opacity.
        Text(text = label, color = LocalContentColor.current.copy(alpha = if (enabled) 1f else 0.38f))
    }
}
@Composable
fun RadioRow(selected: Boolean, label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onSelect: () -> Unit) {
    // As in CheckRow, the row takes the click through selectable. Tapping a row that is already
    // selected still calls onSelect.
    Row(modifier = modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect).padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null, enabled = enabled, modifier = Modifier.padding(12.dp))
        Text(text = label, color = LocalContentColor.current.copy(alpha = if (enabled) 1f else 0.38f))
    }
}
