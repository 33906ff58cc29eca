/*
 * Loads one diary entry by id off the main thread and shows it as a full-window scrolling list of
 * previews, photos, lines, apps and comments. StoryEntryViewer runs the load and hands the
 * nullable entry and a failure flag to StoryEntryContent, which shows a placeholder until the
 * entry arrives. Item callbacks set one of two state values in StoryEntryContent, a title-and-text
 * pair or a LongText. While either is non-null, the matching exact-text dialog is open, and
 * dismissing it sets that value back to null. Each item gets a test tag ending in its index within
 * its own list.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Surface
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.ZoneId
import java.util.concurrent.CancellationException

@Composable
fun StoryEntryViewer(g: PreviewGraph, id: String, onDismiss: () -> Unit) {
    // Loaded entry and failure flag are reset whenever another entry is requested.
    var entry by remember(id) { mutableStateOf<DayEntry?>(null) }; var failed by remember(id) { mutableStateOf(false) }
    // The effect is keyed on id, so a new id cancels the running load and starts another.
    // runCatching would otherwise catch that cancellation, so it is rethrown here and not recorded
    // as a failure.
    LaunchedEffect(id) { runCatching { withContext(Dispatchers.IO) { loadDayEntry(g, id) } }.onSuccess { entry = it }.onFailure { if (it is CancellationException) throw it; failed = true } }
    StoryEntryContent(entry, failed, onDismiss)
}

@Composable
fun StoryEntryContent(entry: DayEntry?, failed: Boolean = false, onDismiss: () -> Unit) {
    // Null means no exact-text dialog is open. Otherwise, first is the dialog title and second is
    // the full stored text.
    var pair by remember { mutableStateOf<Pair<String, String>?>(null) }
    var longText by remember { mutableStateOf<LongText?>(null) }
    StoryMenu("Запись дневника", onDismiss) {
        // Until the entry loads, this single item is the only content, and failed chooses between
        // the unavailable and loading messages.
        if (entry == null) item { Text(if (failed) "Запись недоступна в этой копии" else "Чтение записи…") } else {
            // The full-title button appears only when archivePreview shortened the title. The
            // status line appears for any status other than "synced".
            item { Column(Modifier.testTag("story-entry"), Arrangement.Top, Alignment.Start) { Text(archivePreview(entry.title), style = MaterialTheme.typography.headlineSmall); Text(entry.subtitle); Text("ID: ${uuid(entry.id)}", style = MaterialTheme.typography.labelSmall); if (entry.title.length > archivePreview(entry.title).length) { TextButton(onClick = { pair = "Название" to entry.title }) { Text("Показать полностью") } }; if (entry.status != "synced") Text(entry.status) } }
            entry.text?.let { item { StoryValue("Текст записи", it, "story-entry-text") { pair = it } } }
            // Lines and original photos are listed as separate items below.
            entry.core?.takeIf { it.stages.isNotEmpty() }?.let { item { CoreEventDetails(it.copy(lines = emptyList(), originalPhotos = emptyList())) } }
            // Items appear in the order of these calls: entry photos, original photos, lines,
            // apps, comment items, then author edits.
            itemsIndexed(entry.photos) { index, photo -> StoryPhotoItem(photo, index) }
            // With no core, orEmpty yields empty lists, so the original-photo and line sections
            // add no items.
            val core = entry.core
            itemsIndexed(core?.originalPhotos.orEmpty()) { index, photo -> StoryOriginalPhotoItem(photo, index) }
            itemsIndexed(core?.lines.orEmpty()) { index, line -> StoryLineItem(line, index) { pair = it } }
            itemsIndexed(entry.apps) { index, app -> StoryAppItem(app, index) { pair = it } }
            itemsIndexed(entry.commentItems) { index, comment -> StoryComment(comment, index, { pair = it }, { longText = it }) }
            itemsIndexed(entry.comments) { index, comment -> StoryCommentsItem(comment, index) { pair = it } }
        }
    }
    // The tapped item supplies both the dialog title and the exact text. Dismissing the dialog
    // clears pair, which removes it from composition.
    pair?.let { (t, txt) -> ExactTextDialog(t, txt, onDismiss = { pair = null }) }
    // The byte count shown in the header comes from the LongText that was tapped.
    longText?.let { text -> ExactFileDialog("Сохранённый комментарий", text, "Оригинал комментария · ${text.bytes} байт") { longText = null } }
}

@Composable
private fun StoryComment(comment: EntryComment, i: Int, onExact: (Pair<String, String>) -> Unit, onOriginal: (LongText) -> Unit) {
    val tag = "story-entry-comment-$i"
    Column(Modifier.testTag(tag), Arrangement.Top, Alignment.Start) {
        // The comment number is i + 1, and the time is formatted in the device's default zone. The
        // status suffix is added only when the status is not "synced".
        Text("Комментарий ${i + 1} · ${DayFormat.commentTime(comment.at, ZoneId.systemDefault().id, false)}" + if (comment.status != "synced") " · ${statusText(comment.status, false, LocalDiaryLocalOnly.current)}" else "", style = MaterialTheme.typography.titleMedium)
        val long = comment.long
        // There are three cases. A pending original shows the stored text in full with no button.
        // A long comment shows a preview with its byte count and opens its LongText. Any other
        // comment shows a preview whose button is always present.
        if (comment.pendingOriginal) {
            Text(comment.text, Modifier.testTag("$tag-pending"))
        } else if (long != null) {
            Text(archivePreview(comment.text)); Text("Длинный комментарий · ${long.bytes} байт", style = MaterialTheme.typography.labelSmall); TextButton(onClick = { onOriginal(long) }, Modifier.testTag("$tag-full")) { Text("Показать полностью") }
        } else {
            Text(archivePreview(comment.text)); TextButton(onClick = { onExact("Сохранённый текст" to comment.text) }, Modifier.testTag("$tag-full")) { Text("Показать полностью") }
        }
    }
}

@Composable
fun StoryValue(title: String, text: String, tag: String, onExact: (Pair<String, String>) -> Unit) {
    // Each button below is shown only when its preview differs from the source string, that is,
    // only when archivePreview changed it.
    val t = archivePreview(title); val body = archivePreview(text)
    Column(Modifier.testTag(tag), Arrangement.spacedBy(2.dp), Alignment.Start) {
        Text(t, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        if (title != t) TextButton(onClick = { onExact("Сохранённая подпись" to title) }) { Text("Показать полностью") }
        Text(body, style = MaterialTheme.typography.bodyMedium)
        if (text != body) TextButton(onClick = { onExact("Сохранённый текст" to text) }, Modifier.testTag("$tag-full")) { Text("Показать полностью") }
    }
}

/**
 * A new reader is built for each call, and the load runs in the caller's thread; StoryEntryViewer
 * calls it on Dispatchers.IO.
 */
internal fun loadDayEntry(g: PreviewGraph, id: String): DayEntry = StoryEntryReader(g.store, g.directory).load(id)

/** A full-window list with a back title; the story screens fill it with their items. */
@Composable
fun StoryMenu(title: String, onDismiss: () -> Unit, content: LazyListScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog's surface fill the whole window and not the
    // default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                PageBackTitle(title, onDismiss, testTag = "story-menu-back")
                // weight(1f) gives the list the height left below the title, so the list scrolls
                // while the title stays in place.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
            }
        }
    }
}

/**
 * Each photo goes in its own one-item list, so each gets its own tag and numbered label.
 */
@Composable
private fun StoryPhotoItem(photo: File, i: Int) = Column(Modifier.testTag("story-entry-photo-$i")) { PhotoList(listOf(photo), "Фото записи ${i + 1}") }

@Composable
private fun StoryOriginalPhotoItem(photo: File, i: Int) = Column(Modifier.testTag("story-entry-original-photo-$i")) { PhotoList(listOf(photo), "Исходное фото ${i + 1}") }

@Composable
private fun StoryLineItem(line: Pair<String, String>, i: Int, onExact: (Pair<String, String>) -> Unit) = StoryValue(line.first, line.second, "story-entry-line-$i", onExact)

@Composable
private fun StoryAppItem(app: Pair<String, String>, i: Int, onExact: (Pair<String, String>) -> Unit) = StoryValue(app.first, app.second, "story-entry-app-$i", onExact)

/**
 * Author edits have no stored title, so the label is built from the position, starting at 1.
 */
@Composable
private fun StoryCommentsItem(note: String, i: Int, onExact: (Pair<String, String>) -> Unit) = StoryValue("Авторская правка ${i + 1}", note, "story-entry-author-$i", onExact)
