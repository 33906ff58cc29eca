/*
 * Lays out the body of a memory's detail card from a JSONObject record and the editor's state. The
 * title and text go through memoryDetailPreview with the shared previewState, and the status line
 * is built from validity, the saved state and the deleted flag. Below it come the tags and an
 * action row. Edit seeds formState and calls startEdit, while Restore and Delete both call save
 * with the same state holders, differing only in the final action string. busyState disables all
 * three buttons while it is true.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function5
import org.json.JSONObject

// Content of the memory detail card: previews, saved state, tags and the action row.
@Composable
private fun ColumnScope.memoryDetailCardContent(
    memory: JSONObject,
    editor: MemoryEditor,
    archived: Boolean,
    actions: MemoryActions,
    hasDraft: Boolean,
    previewState: MutableState<Pair<String, String?>?>,
    form: MemoryForm,
    formState: MutableState<MemoryForm?>,
    editingState: MutableState<Boolean>,
    store: MemoryStore,
    draftState: MutableState<Boolean>,
    saving: MutableState<MemoryField?>,
    failed: MutableState<MemoryField?>,
    scope: CoroutineScope,
    memoryId: String,
    onChanged: Function5<*, *, *, *, *, *>,
    errorText: MutableState<String?>,
    graph: PreviewGraph,
    pendingState: MutableState<MemoryRefresh?>,
    busyState: MutableState<Boolean>,
    draftPresentState: MutableState<Boolean>
) {
    // When nullable returns null for "title", the fixed placeholder is shown instead; the text
    // preview further down shares the same previewState.
    memoryDetailPreview(
        previewState = previewState,
        label = "Заголовок",
        value = memory.nullable("title") ?: "Без заголовка",
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        text = memoryLabel(memory.nullable("category")),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge
    )
    // The line is validity, then " · ", then the saved label from editor rev, generation and
    // status combined with archived, and " · Удалена" is appended only when editor.deleted is
    // true; the test tag lets tests locate this line.
    Text(
        text = "${memoryValidity(memory.nullable("validity"))} · " +
            memorySavedLabel(
                saved = memorySaved(editor.rev, editor.generation, editor.status),
                archived = archived
            ) +
            if (editor.deleted) " · Удалена" else "",
        modifier = Modifier.testTag("memory-saved-state"),
        style = MaterialTheme.typography.labelSmall
    )
    memoryDetailPreview(
        previewState = previewState,
        label = "Текст",
        value = memory.nullable("text"),
        style = MaterialTheme.typography.bodyLarge
    )
    // getJSONArray throws if "tags" is absent or not an array. Each tag goes through
    // archivePreview before joining, so tags ["x","y"] give archivePreview("x") + " · " +
    // archivePreview("y").
    val tagArray = memory.getJSONArray("tags")
    val tags = (0 until tagArray.length()).joinToString(" · ") { index ->
        archivePreview(tagArray.getString(index))
    }
    // Only an empty array, or a single tag whose preview is blank, yields blank text and hides
    // this row; two blank previews still leave " · ".
    if (tags.isNotBlank()) {
        Text(tags, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // formState is replaced from the editor only when memoryDraftDiffers returns false, so a
        // differing draft is kept. editingState is set before startEdit runs. The button needs
        // both !busy and actions.edit.
        TextButton(
            onClick = {
                if (!memoryDraftDiffers(editor, form)) {
                    formState.value = MemoryForm(editor, editor.body, editor.links)
                }
                editingState.value = true
                startEdit(formState, busyState, store, draftState)
            },
            modifier = Modifier.testTag("memory-edit"),
            enabled = !busyState.value && actions.edit
        ) { Text("Edit") }
        // actions.restore only controls visibility; once shown, the button is disabled only by
        // busyState.
        if (actions.restore) {
            TextButton(
                onClick = {
                    save(
                        scope, busyState, formState, saving, failed, draftPresentState,
                        graph, archived, store, memoryId, onChanged, editingState,
                        draftState, errorText, pendingState, "restore"
                    )
                },
                modifier = Modifier.testTag("memory-restore"),
                enabled = !busyState.value
            ) {
                Text("Restore")
            }
        }
        // Delete passes the same arguments to save as Restore, with "delete" as the last argument.
        if (actions.delete) {
            IconButton(
                onClick = {
                    save(
                        scope, busyState, formState, saving, failed, draftPresentState,
                        graph, archived, store, memoryId, onChanged, editingState,
                        draftState, errorText, pendingState, "delete"
                    )
                },
                modifier = Modifier.testTag("memory-delete"),
                enabled = !busyState.value
            ) {
                Text("Delete")
            }
        }
    }
    // All three must hold: restore is offered, a draft exists and draftState is true. The message
    // text then depends on archived.
    if (actions.restore && hasDraft && draftState.value) {
        Text(
            text = if (archived) {
                "An unsaved draft of an edit is kept. It opens after the entry is restored."
            } else {
                "Сохранён черновик правки. Он откроется после восстановления записи."
            },
            modifier = Modifier.testTag("memory-draft-waiting"),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
