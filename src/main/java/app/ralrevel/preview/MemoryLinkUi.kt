/*
 * Renders memory-note links and saved note versions in Compose, looking up each link's target in
 * the store. memoryTargetLabel reads a target's current title and deleted state from one snapshot,
 * preferring the newest open intent over the stored entity row. MemoryLinkCard runs that lookup on
 * the IO dispatcher and repeats it each time the store's changes value moves on.
 * MemoryVersionDialog lists a version's title, text and links, with one card per link. Cards show
 * previews, and the buttons open ExactTextDialog with the full values.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Returns null if there is neither an entity row nor an open intent, or if the chosen table has no
 * row at that rev. For example, entity rev 3 with an open intent at generation 5 and action
 * "delete" reads desired_memory_note at rev 5 and reports deleted = true.
 */
fun memoryTargetLabel(s: NativeStore, id: String): MemoryTargetLabel? = s.readSnapshot {
    val bytes = uuid(id)
    val entity = s.query(
        "SELECT rev,deleted FROM entity WHERE id=? AND kind='memoryNote'", bytes
    ).use { c -> if (c.moveToFirst()) c.getLong(0) to (c.getInt(1) != 0) else null }
    val intent = s.query(
        "SELECT generation,action FROM personal_intent WHERE id=? AND kind='memoryNote' AND status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1",
        bytes
    ).use { c -> if (c.moveToFirst()) c.getLong(0) to c.getString(1) else null }
    // The elvis return only runs when there is no intent, so an intent with no entity row still
    // gives a rev.
    val rev = if (intent != null) intent.first else entity?.first ?: return@readSnapshot null
    val table = if (intent != null) "desired_memory_note" else "memory_note"
    // Any intent action other than "delete" or "restore" keeps the entity's deleted flag, or false
    // if there is no entity row.
    val deleted = when (intent?.second) { "delete" -> true; "restore" -> false; else -> entity?.second ?: false }
    // substr caps the title at 512 characters before it is decoded as UTF-8.
    s.query("SELECT substr(title,1,512) FROM $table WHERE id=? AND rev=?", bytes, rev).use { c ->
        if (!c.moveToFirst()) null else MemoryTargetLabel(id, if (c.isNull(0)) null else archivePreview(String(c.getBlob(0), Charsets.UTF_8)), deleted)
    }
}

/**
 * Builds the two-line text for the exact dialog. An empty targetKey gets its own wording, kept
 * apart from a missing one.
 */
private fun memoryTargetExact(link: JSONObject): String {
    val id = nullable(link, "target") ?: "не разрешён"; val key = nullable(link, "targetKey") ?: "не задан"
    return "ID записи: $id\nИсходный указатель: ${when (key) { "" -> "пустая строка"; else -> key }}"
}

@Composable fun MemoryLinkCard(
    g: PreviewGraph, link: JSONObject, tag: String, onNavigate: (String) -> Unit, enabled: Boolean = true
) {
    val target = nullable(link, "target")
    // The store's changes value is a key, so each change restarts the lookup and picks up new
    // titles or deletions.
    val label by produceState<MemoryTargetLabel?>(initialValue = null, g, target, g.store.changes.collectAsState().value) {
        value = if (target == null) null else withContext(Dispatchers.IO) { memoryTargetLabel(g.store, target) }
    }
    // produceState keeps the last value while a new lookup runs, so a label fetched for an earlier
    // target is dropped here.
    val safe = label?.takeIf { it.id == target }
    val targetKey = nullable(link, "targetKey"); val evidence = nullable(link, "evidence")
    // Both flags are keyed on the data they show, so an open dialog is reset when the card is
    // reused for other link data.
    var showExact by remember(target, targetKey) { mutableStateOf(false) }
    var showEvidence by remember(target, evidence) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().testTag(tag), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(memoryRelation(link.getString("relation")), style = MaterialTheme.typography.titleMedium)
        // safe is null both while the lookup is running and when no row was found, so both cases
        // show the same message.
        val title = when { target == null -> "Цель не разрешена"; safe == null -> "Название цели недоступно в этой копии"; else -> "Название цели сейчас: ${safe.title ?: "Без заголовка"}" }
        Text(title, modifier = Modifier.testTag("$tag-title"))
        Text("ID: ${target ?: "не разрешён"}", modifier = Modifier.testTag("$tag-id"), style = MaterialTheme.typography.labelSmall)
        if (safe?.deleted == true) Text("Целевая запись сейчас удалена")
        Text("Исходный указатель: ${when { targetKey == null -> "не задан"; targetKey == "" -> "пустая строка"; else -> archivePreview(targetKey) }}", modifier = Modifier.testTag("$tag-pointer"), style = MaterialTheme.typography.bodySmall)
        TextButton({ showExact = true }, modifier = Modifier.testTag("$tag-exact")) { Text("Показать точно") }
        // Because the button is disabled when target is null, checkNotNull is not reached with
        // null from a click.
        TextButton({ onNavigate(checkNotNull(target)) }, enabled = enabled && target != null && safe != null, modifier = Modifier.testTag("$tag-open")) { Text("Открыть действующую цель") }
        Text(archivePreview(evidence ?: "—"))
        TextButton({ showEvidence = true }) { Text("Показать точно") }
    }
    if (showExact) ExactTextDialog("Точные данные цели", memoryTargetExact(link), onDismiss = { showExact = false })
    // These dialogs sit outside the Column, so they are composed next to the card and not inside
    // its layout.
    if (showEvidence) ExactTextDialog("Основание связи", evidence, onDismiss = { showEvidence = false })
}

/**
 * Shows a full-screen dialog that draws its own system bars. Every link card gets onNavigate, and
 * g is used for its lookups.
 */
@Composable fun MemoryVersionDialog(g: PreviewGraph, view: MemoryVersionView, onDismiss: () -> Unit, onNavigate: (String) -> Unit) {
    var showText by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(
        usePlatformDefaultWidth = false, decorFitsSystemWindows = false
    )) {
        PageSystemBars(MaterialTheme.colorScheme.surface)
        Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text(view.title, style = MaterialTheme.typography.titleLarge); TextButton(onDismiss) { Text("Закрыть") }
            // weight(1f) lets the list fill the height left under the title and close button, so
            // it scrolls inside the dialog.
            LazyColumn(Modifier.weight(1f).testTag("memory-version-${view.context}"), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Text(archivePreview(nullable(view.editor.body, "title") ?: "Без заголовка")); Text(archivePreview(nullable(view.editor.body, "text") ?: "—")); TextButton({ showText = true }) { Text("Показать точно") } }
                item { Text("Связи на момент версии") }
                val links = objects(view.editor.links.getJSONArray("links"))
                // Items are keyed by index, which matches the index-based test tags of the cards.
                itemsIndexed(links, key = { index, _ -> index }) { index, link -> MemoryLinkCard(g, link, "memory-link-${view.context}-$index", onNavigate) }
            }
        } }
    }
    // This text dialog is composed outside the version Dialog, so it is a separate window on top
    // of it.
    if (showText) ExactTextDialog("Точные поля версии", memoryNoteSummary(view.editor), onDismiss = { showText = false })
}
