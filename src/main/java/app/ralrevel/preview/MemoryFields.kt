/*
 * Renders the fields of a memory record in Compose, as editable text fields or, for long or
 * shortened text, as read-only previews with buttons. The composables share caller-owned
 * MutableState holders: selected receives a label/text pair to show in full, draft receives the
 * key chosen for editing, and editing disables input while true. A typed change copies the record,
 * puts the new value under its key and hands it to edit together with form, store and saving.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import org.json.JSONObject

// Runs the action only while no edit is in progress.
private fun confirmIfNotEditing(onConfirm: () -> Unit, editing: MutableState<Boolean>) {
    // The flag is read when the function runs, not when the callback was built.
    if (!editing.value) onConfirm()
}

@Composable
private fun MemoryField(
    record: JSONObject,
    form: MutableState<MemoryForm>,
    store: MemoryStore,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    draft: MutableState<String?>,
    selected: MutableState<Pair<String, String>?>,
    key: String,
    label: String,
    lines: Int,
) {
    // A null from nullable becomes an empty string, so the field still renders.
    val value = record.nullable(key).orEmpty()
    // Long or truncated text is shown read-only with a button to open it in full.
    val isLong = value.length > 4000 || archivePreview(value) != value
    if (isLong) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(archivePreview(value))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Keying remember on label and value rebuilds the lambda when either changes, so
                // it never opens stale text.
                val showAll = remember(label, value) { { selected.value = label to value } }
                TextButton(onClick = showAll) {
                    Text("Читать полностью: $label")
                }
                val edit = remember(draft, key) { { draft.value = key } }
                TextButton(onClick = edit, enabled = !editing.value) {
                    Text("Изменить: $label")
                }
            }
        }
    } else {
        OutlinedTextField(
            value = value,
            onValueChange = remember(form, store, saving, record, key) { { next ->
                if (!editing.value) edit(form, editing, store, saving, JSONObject(record.toString()).put(key, next))
            } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("memory-field-$key"),
            label = { Text(label) },
            enabled = !editing.value,
            minLines = lines,
            singleLine = lines == 1,
        )
    }
}

@Composable
private fun MemoryPreview(
    selected: MutableState<Pair<String, String>?>,
    label: String,
    value: String?,
    style: TextStyle,
) {
    // A null value renders nothing.
    val raw = value ?: return
    val preview = archivePreview(raw)
    Text(preview, style = style)
    // The full-text button appears only when the preview differs from the raw text.
    if (preview != raw) {
        val open = remember(label, raw) { { selected.value = label to raw } }
        TextButton(onClick = open) { Text("Читать полностью: $label") }
    }
}
