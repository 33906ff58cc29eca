/*
 * Builds the memory detail screen as lazy list entries. A read-only record card or an editor card
 * is chosen by the editing flag, and the source card and the backlinks section follow in both
 * modes. Most state arrives as MutableState holders owned by the caller and is handed on to the
 * card composables, so a change made in one card reaches the others on recomposition. Links are
 * listed only outside editing. Backlinks are capped at twenty rows, and a button writes a
 * continuation id into backlinksAfter.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Lazy list items of the memory detail screen: the record or editor card, the source card,
// the links and the backlinks.
internal fun LazyListScope.memoryDetailItems(
  links: List<IndexedValue<String>>,
  editing: MutableState<Boolean>,
  json: JSONObject,
  editor: MemoryEditor,
  editable: Boolean,
  actions: MemoryActions,
  compact: Boolean,
  error: MutableState<String?>,
  form: MemoryForm,
  busy: MutableState<Boolean>,
  store: MemoryStore,
  titleText: MutableState<String>,
  bodyText: MutableState<String>,
  tagsText: MutableState<String>,
  scope: CoroutineScope,
  path: String,
  onSave: (String, String, String, String, String) -> Unit,
  confirmDelete: MutableState<Boolean>,
  graph: PreviewGraph,
  menuOpen: MutableState<Boolean>,
  message: MutableState<String?>,
  confirmDiscard: MutableState<Boolean>,
  hasSource: Boolean,
  source: String,
  onOpen: (String) -> Unit,
  extraJson: JSONObject,
  extraOpen: MutableState<Boolean>,
  onClose: () -> Unit,
  sourceExpanded: MutableState<Boolean>,
  sourceLoading: MutableState<Boolean>,
  sourceText: MutableState<String?>,
  backlinks: MutableState<List<MemoryHeader>>,
  backlinksAfter: MutableState<String>,
) {
  // Reading editing.value here means that flipping the flag rebuilds the list and swaps the
  // "record" item for the "editor" item, each under its own key.
  if (!editing.value) {
    item(key = "record") {
      DetailCard(null) {
        memoryDetailRecordCard(
          json = json, editor = editor, editable = editable, actions = actions, compact = compact, error = error, form = form, busy = busy, editing = editing, store = store, titleText = titleText, bodyText = bodyText, tagsText = tagsText, scope = scope, path = path, onSave = onSave, confirmDelete = confirmDelete, graph = graph, menuOpen = menuOpen, message = message, confirmDiscard = confirmDiscard,
        )
      }
    }
  } else {
    item(key = "editor") {
      // The new-record title is used only when both rev and generation are zero; rev 0 with
      // generation 3, for example, is titled as editing an existing record.
      val title = if (editor.rev == 0L && editor.generation == 0L) tr("Новая запись", "New record") else tr("Редактирование записи", "Editing the record")
      DetailCard(title) {
        memoryDetailEditorCard(
          json = json, busy = busy, store = store, titleText = titleText, hasSource = hasSource, source = source, links = links, graph = graph, onOpen = onOpen, extraJson = extraJson, path = path, message = message, extraOpen = extraOpen, error = error, bodyText = bodyText, tagsText = tagsText, scope = scope, onSave = onSave, editing = editing, confirmDelete = confirmDelete, editable = editable, menuOpen = menuOpen, editor = editor, onClose = onClose, confirmDiscard = confirmDiscard,
        )
      }
    }
  }

  // The source card stays in both modes and receives editing so it can adapt to the mode itself.
  item(key = "source") {
    DetailCard(tr("Источник", "Source")) {
      memoryDetailSourceCard(json = json, hasSource = hasSource, source = source, scope = scope, graph = graph, sourceExpanded = sourceExpanded, editing = editing, sourceLoading = sourceLoading, sourceText = sourceText, error = error, message = message)
    }
  }

  if (!editing.value) {
    item(key = "links-title") {
      Text(tr("Связи", "Links"), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp))
    }
    // The placeholder and the items call both run, but items adds nothing for an empty list, so
    // only the placeholder shows.
    if (links.isEmpty()) item(key = "links-empty") {
      Text(tr("Связей нет", "No links"), style = MaterialTheme.typography.bodySmall, color = ThreadInk.Muted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
    // Keys come from the IndexedValue index rather than the link text, so two identical link
    // strings still get distinct keys.
    items(links, key = { "link:${it.index}" }) { entry ->
      MemoryLinkRow(link = entry.value, graph = graph, onOpen = onOpen, message = message)
    }
  }
  // Unlike the links, the backlinks heading and rows appear while editing too.
  item(key = "back-title") {
    Text(tr("Кто сюда ссылается", "Referenced by"), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp))
  }
  if (backlinks.value.isEmpty()) {
    item(key = "back-empty") {
      Text(tr("Пока никто", "Nobody yet"), style = MaterialTheme.typography.bodySmall, color = ThreadInk.Muted, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
  }
  // Only the first twenty backlinks become rows, keyed by their id.
  items(backlinks.value.take(20), key = { "back:${it.id}" }) { back ->
    MemoryBackRow(back = back) { onOpen(back.id) }
  }
  // With 25 backlinks, rows 0 to 19 are shown, and the button sets backlinksAfter to the id at
  // index 19, the last shown row.
  if (backlinks.value.size > 20) {
    item(key = "back-more") {
      // Continue the backlinks after the last one shown.
      TextButton(onClick = {
        backlinksAfter.value = backlinks.value[19].id
      }) { Text(tr("Показать все обратные ссылки", "Show all backlinks")) }
    }
  }
}
