/*
 * Shows the medical archive as full-screen dialogs: a paged list of stored documents and a viewer
 * for one document revision. MedicalScreen reloads its page on a background thread whenever the
 * page cursor or the value of the store's changes flow moves. Tapping a row hands that row's id,
 * revision and scope to MedicalViewer. The viewer loads the header and content pairs once per
 * record, and loads one span of the chosen raw field per page. It loads receipt, metadata and a
 * version list only while its details dialog is open, and any failed load there marks the record
 * unavailable until the viewer is closed.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

// Labels in the same order as MedicalNative.fields.
internal val medicalLabels = listOf(
    "ID оригинала", "Категория", "Название категории", "Название",
    "ID источника", "Источник", "Пакет источника", "Дата источника", "Тип FHIR", "JSON оригинала",
)

/**
 * Pages forward through the archive twenty rows at a time using an id cursor; going back is only
 * possible by resetting the cursor to the first page.
 */
@Composable
fun MedicalScreen(g: PreviewGraph, onDismiss: () -> Unit) {
    // Cursor holding the id of the last row of the previous page, or null for the first page;
    // saveable, so the same page is requested again after recreation.
    var after by rememberSaveable { mutableStateOf<String?>(null) }
    // The open record is kept as three saveable primitives and rebuilt into a MedicalAddress
    // below; openId null means no viewer is shown.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var openRev by rememberSaveable { mutableStateOf(0L) }
    var openScope by rememberSaveable { mutableStateOf("") }
    // null means the page is still loading; plain remember, so after recreation the page is read
    // again rather than restored.
    var rows by remember { mutableStateOf<List<MedicalHeader>?>(null) }
    var error by remember { mutableStateOf(false) }
    // Collected only so that any store update restarts the load effect below with the same cursor.
    val changes by g.store.changes.collectAsState()
    LaunchedEffect(g, after, changes) {
        // Cleared first so the loading line shows and rows from the previous cursor cannot be
        // tapped while the new page loads.
        rows = null
        try {
            val result = withContext(Dispatchers.IO) { medicalScreenResult(g, after) }
            // The effect may have been cancelled by a newer key while the IO work ran;
            // ensureActive then throws, so an outdated result never overwrites rows from the newer
            // run.
            currentCoroutineContext().ensureActive()
            rows = result
            error = false
        } catch (exception: CancellationException) {
            // Rethrown so that cancellation is not treated as a load failure by the generic catch
            // below.
            throw exception
        } catch (exception: Exception) {
            // rows is still null from the start of the effect, so only the error line shows and
            // the loading line stays hidden.
            error = true
        }
    }
    MedicalFrame(onDismiss) {
        PageBackTitle(tr("Медицинские документы", "Medical documents"), onDismiss, testTag = "medical-back")
        LazyColumn(
            Modifier.weight(1f).testTag("medical-archive"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (error) item { Text("Медицинский архив недоступен.") }
            if (rows == null && !error) item { Text("Чтение медицинского архива…") }
            if (rows?.isEmpty() == true) item { Text("Медицинских документов пока нет.") }
            // LazyColumn keys must be unique, so one page may not hold two rows with the same id.
            items(rows ?: emptyList(), key = { it.address.id }) { row ->
                TextButton({
                    openId = row.address.id
                    openRev = row.address.rev
                    openScope = row.address.scope
                }) {
                    // received is epoch milliseconds; Instant's toString prints it as ISO-8601 in
                    // UTC, so 0 shows as 1970-01-01T00:00:00Z.
                    Text(row.address.id + " · " + Instant.ofEpochMilli(row.received))
                }
            }
        }
        if (after != null) TextButton({ after = null }) { Text("К началу") }
        // A full page of 20 is taken to mean more rows may follow, and the last row's id becomes
        // the next cursor.
        if (rows?.size == 20) TextButton({ after = rows!!.last().address.id }) { Text("Загрузить ещё") }
    }
    // The viewer's dismiss only clears openId; rev and scope keep their last values until another
    // row is tapped.
    openId?.let { id ->
        MedicalViewer(g, MedicalAddress(id = id, rev = openRev, scope = openScope)) { openId = null }
    }
}

@Composable
private fun MedicalFrame(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth false lets the dialog span the screen, and decorFitsSystemWindows
    // false lets it draw behind the system bars, which is why the column applies
    // safeDrawingPadding and imePadding itself.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(16.dp, 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

/**
 * Shows one stored revision, either as its content pairs or as raw field text split into numbered
 * spans.
 */
@Composable
fun MedicalViewer(g: PreviewGraph, address: MedicalAddress, onDismiss: () -> Unit) {
    // Identifies one revision; for example scope "s", id "42" and rev 3 give "s:42:3". Per-record
    // state below is keyed on it, so opening another record or revision starts fresh.
    val recordKey = address.scope + ":" + address.id + ":" + address.rev
    // Must be an entry of MedicalNative.fields, because the field button looks up its label in
    // medicalLabels through indexOf, which returns -1 for an unknown name.
    var field by rememberSaveable(recordKey) { mutableStateOf("json") }
    var page by rememberSaveable(recordKey) { mutableStateOf(0) }
    var details by rememberSaveable(recordKey) { mutableStateOf(false) }
    var choose by rememberSaveable(recordKey) { mutableStateOf(false) }
    var jump by rememberSaveable(recordKey) { mutableStateOf(false) }
    var historical by rememberSaveable(recordKey) { mutableStateOf<Long?>(null) }
    var showOriginal by rememberSaveable(recordKey) { mutableStateOf(false) }
    // Plain remember, so a recreated viewer retries from scratch; nothing else sets it back to
    // false, so once set it holds until g or recordKey changes.
    var error by remember(g, recordKey) { mutableStateOf(false) }
    var header by remember(g, recordKey) { mutableStateOf<MedicalHeader?>(null) }
    var content by remember(g, recordKey) { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Also keyed on field and page, so it turns null in the same recomposition that changes the
    // selection, before the span effect starts.
    var span by remember(g, recordKey, field, page) { mutableStateOf<MedicalSpan?>(null) }

    // Drops everything loaded for this record and closes its dialogs.
    fun unavailable() {
        header = null
        content = null
        span = null
        choose = false
        jump = false
        historical = null
        error = true
    }

    LaunchedEffect(g, recordKey) {
        try {
            val result = withContext(Dispatchers.IO) { medicalViewerResult(g, address) }
            currentCoroutineContext().ensureActive()
            // Ignores the result if another load has already failed, so partial data never appears
            // next to the error text.
            if (!error) {
                header = result.first
                content = result.second
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            unavailable()
        }
    }
    LaunchedEffect(g, recordKey, field, page) {
        span = null
        try {
            // Loads only the requested page of the chosen field; the returned span also carries
            // the total page count used by the paging buttons.
            val result = withContext(Dispatchers.IO) { MedicalNative(g.store).span(address, field, page) }
            currentCoroutineContext().ensureActive()
            if (!error) span = result
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            unavailable()
        }
    }
    // A new scroll state for each record, field, page and view mode, so every newly shown span or
    // view starts at the top.
    val listState = key(recordKey, field, page, showOriginal) { rememberLazyListState() }
    MedicalFrame(onDismiss) {
        PageBackTitle(tr("Медицинский архив", "Medical archive"), onDismiss, testTag = "medical-close")
        Text(
            if (header?.deleted == true) "Удалён в источнике · оригинал сохранён"
            else "Сохранённый документ",
            maxLines = 2,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton({ details = true }, Modifier.testTag("medical-details")) { Text("Сведения") }
            if (content != null) {
                TextButton({ showOriginal = !showOriginal }) {
                    Text(if (showOriginal) "Содержание" else "Оригинал")
                }
            } else {
                Text("Оригинал", Modifier.padding(12.dp), style = MaterialTheme.typography.labelMedium)
            }
        }
        if (error) {
            Text(
                "Запись недоступна в этом архиве. Закройте и откройте её снова.",
                Modifier.testTag("medical-viewer-error"),
            )
            // Takes the remaining height so the frame's layout keeps the same shape as in the
            // other two branches.
            Spacer(Modifier.weight(1f))
        } else if (content != null && !showOriginal) {
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { Text("Содержание", style = MaterialTheme.typography.titleMedium) }
                // Each pair is shown as a small label line above its value.
                itemsIndexed(content ?: emptyList()) { _, entry ->
                    Text(entry.first, style = MaterialTheme.typography.labelMedium)
                    Text(entry.second)
                }
            }
        } else {
            TextButton({ choose = true }, Modifier.testTag("medical-field")) {
                // medicalLabels and MedicalNative.fields share indexes, so the field's position
                // selects its label.
                Text(
                    medicalLabels[MedicalNative.fields.indexOf(field)],
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            LazyColumn(Modifier.weight(1f).testTag("medical-original"), state = listState) {
                item(key = "span") {
                    SelectionContainer {
                        Text(
                            span?.let { medicalDisplay(it.text) } ?: "Чтение части…",
                            Modifier.fillMaxWidth().testTag("medical-span"),
                        )
                    }
                }
            }
            // Copied to a local val so the null checks smart-cast in the enabled conditions; the
            // End button's !! holds because that button is enabled only when currentSpan is
            // non-null.
            val currentSpan = span
            TextButton({ jump = true }, Modifier.testTag("medical-position"), enabled = currentSpan != null) {
                // page is zero-based but shown one-based; page 2 of a five-span field reads "Часть
                // 3/5".
                Text("Часть ${page + 1}/${currentSpan?.pages ?: "…"}")
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                TextButton({ page -= 1 }, enabled = page > 0) { Text("Назад") }
                TextButton({ page = 0 }, enabled = page > 0) { Text("Начало") }
                // The last page index is pages - 1; with pages 5 and page 4, both End and Next are
                // disabled.
                TextButton(
                    { page = currentSpan!!.pages - 1 },
                    Modifier.testTag("medical-end"),
                    enabled = currentSpan != null && page < currentSpan.pages - 1,
                ) { Text("Конец") }
                TextButton(
                    { page += 1 },
                    enabled = currentSpan != null && page < currentSpan.pages - 1,
                ) { Text("Далее") }
            }
        }
    }
    if (choose) {
        Dialog({ choose = false }) {
            Surface {
                LazyColumn {
                    itemsIndexed(MedicalNative.fields) { index, name ->
                        TextButton({
                            field = name
                            // Reset because the newly chosen field may have fewer pages than the
                            // current index.
                            page = 0
                            choose = false
                        }) { Text(medicalLabels[index]) }
                    }
                }
            }
        }
    }
    if (jump) {
        // remember without keys inside if (jump): the state leaves composition when the dialog
        // closes, so each opening starts from the current page.
        var input by remember { mutableStateOf((page + 1).toString()) }
        AlertDialog(
            onDismissRequest = { jump = false },
            confirmButton = {
                TextButton({
                    // Accepts only 1..pages, or just 1 when no span has loaded; with 7 pages, "7"
                    // moves to index 6, while "0", "8" or "x" leave the dialog open with nothing
                    // changed.
                    input.toIntOrNull()?.takeIf { it in 1..(span?.pages ?: 1) }?.let {
                        page = it - 1
                        jump = false
                    }
                }) { Text("Перейти") }
            },
            dismissButton = { TextButton({ jump = false }) { Text("Отмена") } },
            title = { Text("Перейти к части") },
            text = { OutlinedTextField(input, { input = it }, singleLine = true) },
        )
    }
    if (details) {
        // Versions cursor, where Long.MAX_VALUE requests the first page; living inside if
        // (details), it is discarded when the dialog closes, so reopening starts over.
        var before by rememberSaveable(recordKey) { mutableStateOf(Long.MAX_VALUE) }
        // Keyed on before, so moving the cursor empties the list and shows the reading line until
        // the next page arrives.
        var versions by remember(g, recordKey, before) { mutableStateOf(emptyList<Long>()) }
        var metadata by remember(g, recordKey, before) { mutableStateOf(emptyList<Pair<String, String>>()) }
        var receipt by remember(g, recordKey, before) { mutableStateOf<MedicalHeader?>(null) }
        var detailsError by remember(g, recordKey, before) { mutableStateOf(false) }
        // Also keyed on error, so if the viewer fails while this dialog is open it switches to the
        // unavailable text without starting a load.
        LaunchedEffect(g, recordKey, before, error) {
            versions = emptyList()
            metadata = emptyList()
            receipt = null
            detailsError = false
            if (error) {
                detailsError = true
                return@LaunchedEffect
            }
            try {
                val result = withContext(Dispatchers.IO) { medicalViewerTriple(g, address, before) }
                currentCoroutineContext().ensureActive()
                receipt = result.first
                versions = result.second
                metadata = result.third
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                versions = emptyList()
                metadata = emptyList()
                receipt = null
                detailsError = true
                // A failure here also marks the whole record unavailable, clearing the viewer's
                // own header, content and span.
                unavailable()
            }
        }
        Dialog({ details = false }) {
            Surface {
                Column(Modifier.fillMaxHeight(0.8f).padding(12.dp)) {
                    Text("Сведения об архиве", style = MaterialTheme.typography.titleLarge)
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The viewer-wide error is checked as well, because the details effect may
                        // not have rerun yet after the viewer failed.
                        if (!detailsError && !error) {
                            if (receipt == null) {
                                item { Text("Чтение сведений…") }
                            } else {
                                item {
                                    Text("Версия " + address.rev)
                                    Text("Получено: " + receipt?.let { Instant.ofEpochMilli(it.received) })
                                }
                                items(metadata) { entry -> Text(entry.first + ": " + entry.second) }
                                item { Text("Версии") }
                                items(versions) { version ->
                                    TextButton(
                                        {
                                            // Opens the chosen revision in a nested viewer and
                                            // closes details; the button for the revision already
                                            // shown is disabled.
                                            historical = version
                                            details = false
                                        },
                                        enabled = version != address.rev,
                                    ) { Text("Версия $version") }
                                }
                                // Same page-of-20 rule as the document list, with the last version
                                // in the page as the next cursor.
                                if (versions.size == 20) item {
                                    TextButton({ before = versions.last() }) { Text("Ещё версии") }
                                }
                            }
                        } else {
                            item { Text("Сведения недоступны в этом архиве.") }
                        }
                    }
                    if (detailsError || error) {
                        TextButton(
                            {
                                // Closes the whole viewer, because the error stays set for this
                                // record and closing then reopening is the only way to load it
                                // again.
                                details = false
                                onDismiss()
                            },
                            Modifier.testTag("medical-details-reopen"),
                        ) { Text("Закрыть запись") }
                    }
                    TextButton({ details = false }, Modifier.testTag("medical-details-close")) { Text("Закрыть") }
                }
            }
        }
    }
    // Nested viewer for the same id and scope; its recordKey differs by rev, so all of its state
    // is kept separately from this viewer.
    historical?.let { MedicalViewer(g, address.copy(rev = it)) { historical = null } }
}
