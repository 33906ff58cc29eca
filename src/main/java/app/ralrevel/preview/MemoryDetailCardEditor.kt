/*
 * Renders the editing form for one memory inside a column: text fields, three choice pickers,
 * tags, optional evidence, the draft links, an add-link control and a Save/Cancel row. Each edit
 * goes through memoryDetailEdit. It receives either a freshly parsed copy of the memory JSON with
 * one key replaced, or a copy of the links object with a new links array, so the objects passed in
 * are not mutated by put. While memorySaving is set, every control is disabled. Save hands all
 * editor state to memoryDetailSave, and Cancel either closes the card or restores the editor's
 * stored body and links.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** Detail/edit content of the Memory card. */
@Composable
internal fun ColumnScope.MemoryDetailCardContent(
    memory: JSONObject,
    memoryDraft: MutableState<MemoryForm>,
    memories: MemoryStore,
    memoryChanged: MutableState<Boolean>,
    developerMode: Boolean,
    evidenceLabel: String,
    draftLinks: List<IndexedValue<JSONObject>>,
    graph: PreviewGraph,
    focusNode: (String) -> Unit,
    memoryLinks: JSONObject,
    memoryId: String,
    memorySaving: MutableState<Boolean>,
    memoryRelation: MutableState<String>,
    memoryLinkedId: MutableState<String>,
    memoryError: MutableState<String?>,
    memoryDeleteConfirm: MutableState<Boolean>,
    scope: CoroutineScope,
    saveMemoryBody: (JSONObject, JSONArray, JSONArray, Boolean, Boolean) -> Unit,
    memoryEditing: MutableState<Boolean>,
    memoryDateMode: MutableState<String>,
    memoryMetadataOnly: Boolean,
    memoryDateValue: MutableState<String>,
    memorySaveEditor: MemoryEditor,
    onClose: () -> Unit,
    memorySessionLinked: MutableState<Boolean>,
) {
                // Title and text go through memoryDetailField, which gets the same draft, store,
                // changed flag and saving state as every other control here.
                memoryDetailField(memory, memoryDraft, memories, memoryChanged, memorySaving, memoryRelation, memoryLinkedId, "title", tr("Тема", "Subject"), 1)
                memoryDetailField(memory, memoryDraft, memories, memoryChanged, memorySaving, memoryRelation, memoryLinkedId, "text", tr("Что помнить", "What to remember"), 4)
                // A cleared choice arrives as null and is stored as JSONObject.NULL, because
                // org.json's put with a null value removes the key instead of keeping an explicit
                // null.
                MemoryChoice("Тип", nullable(memory, "category"), memoryCategories.keys.toList(), !memorySaving.value, "Раздел") { choice -> memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, JSONObject(memory.toString()).put("category", choice ?: JSONObject.NULL)) }
                MemoryChoice("Актуальность", nullable(memory, "validity"), listOf("CURRENT", "HISTORICAL", "UNCERTAIN"), !memorySaving.value) { choice -> memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, JSONObject(memory.toString()).put("validity", choice ?: JSONObject.NULL)) }
                MemoryChoice("Временной характер", nullable(memory, "scope"), listOf("STABLE", "EPISODE", "UNSPECIFIED"), !memorySaving.value) { choice -> memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, JSONObject(memory.toString()).put("scope", choice ?: JSONObject.NULL)) }
                Text(tr("Темы", "Tags"), style = MaterialTheme.typography.labelLarge)
                // getJSONArray throws if the memory has no tags array, so a tags array must be
                // present; the callback receives the full replacement list.
                MemoryTags(memory.getJSONArray("tags"), !memorySaving.value) { tags ->
                    memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, JSONObject(memory.toString()).put("tags", tags))
                }
                // The evidence field appears only outside developer mode, under the
                // caller-supplied evidenceLabel.
                if (!developerMode) {
                    memoryDetailField(memory, memoryDraft, memories, memoryChanged, memorySaving, memoryRelation, memoryLinkedId, "evidence", evidenceLabel, 2)
                }
                for ((index, link) in draftLinks) {
                    // The key ties each link card's composition state to the link's position index
                    // in draftLinks.
                    key("link:$index") {
                        MemoryLinkCard(graph, link, "memory-link-draft-form-$index", focusNode, !memorySaving.value)
                        // Deleting rebuilds the array from every entry whose index differs,
                        // keeping their order: with links at 0, 1 and 2, deleting 1 yields a
                        // two-element array holding the former 0 and 2.
                        TextButton(onClick = {
                            val kept = JSONArray()
                            for ((current, other) in draftLinks) if (current != index) kept.put(other)
                            memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, links = JSONObject(memoryLinks.toString()).put("links", kept))
                        }, enabled = !memorySaving.value) { Text(tr("Удалить связь", "Delete link")) }
                    }
                }
                // A memory holds at most eight links.
                MemoryAddLink(graph, memoryId, draftLinks.size < 8 && !memorySaving.value) { link ->
                    val links = JSONArray(memoryLinks.getJSONArray("links").toString()).put(link)
                    // The new link is appended to a parsed copy of the current links array, which
                    // is then wrapped in a copy of memoryLinks, so memoryLinks stays unchanged
                    // unless memoryDetailEdit applies it.
                    memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, links = JSONObject(memoryLinks.toString()).put("links", links))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label switches to the saving text while memorySaving is set, and the
                    // button stays disabled until that flag clears.
                    Button(onClick = {
                        memoryDetailSave(scope, memorySaving, memoryDraft, memoryError, memoryDeleteConfirm, memorySessionLinked, graph, memoryMetadataOnly, memories, memoryId, saveMemoryBody, memoryEditing, memoryChanged, memoryDateMode, memoryDateValue)
                    }, modifier = Modifier.testTag("memory-save"), enabled = !memorySaving.value) { Text(if (memorySaving.value) tr("Сохранение…", "Saving…") else tr("Сохранить", "Save")) }
                    TextButton(onClick = {
                        // A memory that was never stored is closed; otherwise the editor's body and links are restored.
                        if (memorySaveEditor.rev == 0L && memorySaveEditor.generation == 0L) {
                            onClose()
                        } else if (memoryDetailEdit(memoryDraft, memorySaving, memories, memoryChanged, memorySaveEditor.body, memorySaveEditor.links)) {
                            // Edit mode ends only when memoryDetailEdit reports success with the
                            // restored body and links; otherwise the form stays open.
                            memoryEditing.value = false
                        }
                    }, modifier = Modifier.testTag("memory-cancel"), enabled = !memorySaving.value) { Text(tr("Отмена", "Cancel")) }
                }
}
