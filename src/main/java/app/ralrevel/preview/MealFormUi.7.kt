package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Selectable method row with its icon, title, caption and expand marker.
@Composable
private fun MethodRow(id: String, title: String, caption: String, active: String, count: Int, enabled: Boolean = true, select: (String) -> Unit) = Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(enabled = enabled) { select(if (active == id) "closed" else id) }.testTag("meal-method-$id").padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    // Any id other than "past" or "ai" falls back to the edit icon.
    Icon(when (id) { "past" -> Icons.Outlined.History; "ai" -> Icons.Outlined.PhotoCamera; else -> Icons.Outlined.Edit }, null, tint = MaterialTheme.colorScheme.primary)
    // While this row is collapsed and already has entries, the caption is replaced by the entry
    // count; opening the row brings the caption back.
    Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleSmall); Text(if (count > 0 && active != id) "${tr("В записи", "In meal")} · $count" else caption, style = MaterialTheme.typography.bodySmall) }
    // Disabled rows get no expand marker, since their click handler is off and tapping cannot open
    // them.
    if (enabled) Icon(if (active == id) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
}
