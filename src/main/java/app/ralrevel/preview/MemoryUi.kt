/*
 * Compose screens for browsing, searching and editing the memory records kept on the device.
 * MemoryScreen keeps the filter, search, cursor and open-record state, reloads a MemoryPage
 * through loadMemoryPage whenever one of them or the store's change counter moves, and
 * memoryListContent draws either category cards or record rows from that page. Opening a row
 * stores its id in the overlay state, which shows MemoryDetail. MemoryDetail loads the saved
 * editor and the draft form, and MemoryDialogContent edits the draft and saves it. Each draft
 * change is written back to the store at once, blocking until the write ends, and the result sets
 * the "draft stored" flag.
 */
package app.ralrevel.preview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Label
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight as Weight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.UUID
import kotlin.collections.lastOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * linkedMapOf keeps insertion order, so this order is the order of the section cards on the main
 * screen and of the category choices in the editor; the keys are the stored codes and the values
 * are the Russian labels.
 */
val memoryCategories = linkedMapOf(
    "PERSONAL" to "Личные сведения",
    "PREFERENCES" to "Предпочтения и ограничения",
    "ROUTINES" to "Привычки и распорядок",
    "PEOPLE" to "Люди и отношения",
    "PROJECTS" to "Работа и проекты",
    "HEALTH" to "Здоровье и самочувствие",
    "INTENTIONS" to "Решения и намерения",
    "EXPERIENCES" to "События и опыт",
    "UNCLASSIFIED" to "Не разобрано",
)

/**
 * Falls back in two steps: known code to label, unknown code to itself, null to "Неизвестно". For
 * example "PEOPLE" gives "Люди и отношения", "FOO" gives "FOO" and null gives "Неизвестно".
 */
fun memoryLabel(value: String?): String =
    memoryCategories[value] ?: value ?: "Неизвестно"

/**
 * Builds its lookup map on every call, with the same fallback as memoryLabel: an unknown code is
 * shown as it is, and null becomes "Неизвестно".
 */
fun memoryValidity(value: String?): String =
    mapOf(
        "CURRENT" to "Актуально",
        "HISTORICAL" to "В прошлом",
        "UNCERTAIN" to "Неопределённо",
    )[value] ?: value ?: "Неизвестно"

/**
 * Same fallback pattern for the temporal-scope codes that the editor offers under "Временной
 * характер".
 */
fun memoryScope(value: String?): String =
    mapOf(
        "STABLE" to "Устойчивое",
        "EPISODE" to "Датированное",
        "UNSPECIFIED" to "Не уточнено",
    )[value] ?: value ?: "Неизвестно"

/**
 * Takes a non-null code, so the only fallback is the raw code itself; memoryChoiceLabel supplies
 * "Неизвестно" for null before calling this.
 */
fun memoryRelation(value: String): String =
    mapOf(
        "RELATED" to "Связано",
        "REFINES" to "Уточняет",
        "REPLACES" to "Заменяет",
        "BELONGS_TO" to "Относится к",
    )[value] ?: value

// Picks the display label for a filter choice, depending on which filter it belongs to.
private fun memoryChoiceLabel(label: String, value: String?): String =
    when (label) {
        "Актуальность" -> if (value == null) "Все" else memoryValidity(value)
        "Тип" -> memoryLabel(value)
        "Временной характер" -> memoryScope(value)
        "Отношение" -> value?.let(::memoryRelation) ?: "Неизвестно"
        else -> value ?: "Все"
    }

/**
 * Dropdown button for one coded value; label selects the wording through memoryChoiceLabel, and
 * shown is only the visible prefix. For example the editor passes label "Тип" and shown "Раздел",
 * so the button reads "Раздел: …" but uses category labels.
 */
@Composable
fun MemoryChoice(
    label: String,
    value: String?,
    choices: List<String?>,
    enabled: Boolean = true,
    shown: String = label,
    onValue: (String?) -> Unit
) {
    // Open state is local to this button, so each MemoryChoice opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) {
            Text(
                "$shown: ${memoryChoiceLabel(label, value)}",
                modifier = Modifier.weight(1f)
            )
            Icon(Icons.Outlined.ExpandMore, null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The current value is always offered, even when it is not among the choices.
            (choices + value).distinct().forEach {
                DropdownMenuItem(
                    text = { Text(memoryChoiceLabel(label, it)) },
                    onClick = { onValue(it); expanded = false }
                )
            }
        }
    }
}

// Body of the memory screen: top bar, error line, the list with its paging buttons, and back handling.
@Composable
internal fun MemoryScreen(g: PreviewGraph, onBack: () -> Unit) {
    // Saveable state survives recreation. selected is the open category, pending is the cursor
    // (the id after which the page starts) and overlay is the id of the open detail dialog.
    // loadingMore, the list error and the loaded page are only remembered, so they reset on
    // recreation.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val query = rememberSaveable { mutableStateOf("") }
    val pending = rememberSaveable { mutableStateOf<String?>(null) }
    val overlay = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts true so that the first successful load also scrolls to the top. Every action that
    // changes filters or the cursor sets it again.
    val loadingMore = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    val sortKey = rememberSaveable { mutableStateOf<String?>(null) }
    val scrollRequest = rememberSaveable { mutableStateOf(false) }
    val listError = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf<MemoryPage?>(null) }
    // The store's change counter is a key of the load effect, so any write to the store reloads
    // the visible page.
    val changeCounter by g.store.changes.collectAsState()
    // Read during composition so that the effect's failure branch can use the string without
    // calling tr itself.
    val readError = tr("Не удалось прочитать память", "Could not read the memory")

    // Reloads the page whenever a filter, the cursor or the store contents change.
    LaunchedEffect(query.value, selected.value, sortKey.value, scrollRequest.value, pending.value, changeCounter) {
        // runCatching also catches CancellationException. The failure branch rethrows it so that
        // the old load stops when a key changes, instead of writing a read error over the screen.
        runCatching { withContext(Dispatchers.IO) { loadMemoryPage(g, query, selected, sortKey, scrollRequest, pending) } }
            .onSuccess {
                page.value = it
                listError.value = null
                // Scrolls only after a load that a user action asked for. A reload caused only by
                // a store change keeps the current scroll position.
                if (loadingMore.value) {
                    listState.requestScrollToItem(0)
                    loadingMore.value = false
                }
            }
            .onFailure { if (it is CancellationException) throw it else listError.value = readError }
    }
    // True only on the start view, with no category open and a blank query. It decides between
    // category cards and record rows, and it hides the paging row.
    val blank = selectedValue(selected) == null && queryValue(query).isBlank()
    PageSystemBars()
    // Back first closes the open entry and reloads the list; only then it leaves the screen.
    BackHandler(enabled = overlayValue(overlay) == null) { onMemoryBack(onBack, selected, pending, loadingMore) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The title is the open category's label. When no category is open it is the localized
            // knowledge-base title.
            ScreenTopBar(
                title = selectedValue(selected)?.let(::memoryLabel) ?: tr("База знаний", "Knowledge base"),
                onBack = { onMemoryBack(onBack, selected, pending, loadingMore) },
                testTag = "memory-back",
            )
            listErrorValue(listError)?.let { errorMessage ->
                Box(Modifier.padding(horizontal = 16.dp)) {
                    MemoryErrorLine(errorMessage, "memory-list-error")
                }
            }
            // weight(1f) lets the list take the space left between the top bar and the paging row.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).testTag("memory-list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The argument order matters because memoryListContent's parameter names differ
                // from these. sortKey arrives as category, scrollRequest as showDeleted, overlay
                // as newId, pending as cursor and loadingMore as filtersDirty.
                memoryListContent(blank, selected, query, sortKey, scrollRequest, page, overlay, pending, loadingMore)
            }
            if (!blank) {
                val currentPage = memoryPage(page)
                // Paging is forward-only. "Back" is possible whenever a cursor is set, and it
                // clears the cursor, which returns to the first page rather than the one before.
                val canPrev = pendingValue(pending) != null
                val canNext = currentPage?.more == true
                if (canPrev || canNext) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Clearing pending changes a key of the load effect, and setting
                        // loadingMore makes that reload scroll to the top.
                        TextButton(
                            onClick = {
                                setPendingValue(pending, null)
                                setLoadingMore(loadingMore, true)
                            },
                            enabled = canPrev,
                        ) { Text(tr("Назад", "Back")) }
                        // The next page starts after the last visible row's id. For example, rows
                        // a, b, c set pending to "c". If the page has no rows, the cursor becomes
                        // null and the first page loads again.
                        TextButton(
                            onClick = {
                                val last = memoryPage(page)?.rows?.lastOrNull()
                                setPendingValue(pending, last?.id)
                                setLoadingMore(loadingMore, true)
                            },
                            enabled = canNext,
                        ) { Text(tr("Далее", "Next")) }
                    }
                }
            }
        }
    }
    // The detail dialog can switch to another entry by replacing the open id.
    overlayValue(overlay)?.let { id -> MemoryDetail(g, id, { overlay.value = null }, { overlay.value = it }) }
}

/**
 * Plain accessors for the screen's state holders. They only read or assign value and add no logic.
 */
private fun selectedValue(state: MutableState<String?>): String? = state.value
private fun setSelectedValue(state: MutableState<String?>, value: String?) { state.value = value }
private fun queryValue(state: MutableState<String>): String = state.value
private fun overlayValue(state: MutableState<String?>): String? = state.value
private fun pendingValue(state: MutableState<String?>): String? = state.value
private fun setPendingValue(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun listErrorValue(state: MutableState<String?>): String? = state.value
private fun memoryPage(state: MutableState<MemoryPage?>): MemoryPage? = state.value

/**
 * Error text in the theme's error color, with a test tag so each error spot can be found in tests.
 */
@Composable
internal fun MemoryErrorLine(message: String, tag: String) {
    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag(tag))
}

/**
 * Back action of the memory screen: leaves the opened section first,
 * and only hands over to [onBack] when no section is open.
 */
private fun onMemoryBack(
    onBack: () -> Unit,
    selected: MutableState<String?>,
    cursor: MutableState<String?>,
    filtersDirty: MutableState<Boolean>,
) {
    // With a category open, back returns to the category cards. It resets the cursor and sets the
    // flag so the reload starts at the top. Only on the start view does it call onBack.
    if (selected.value != null) {
        selected.value = null
        cursor.value = null
        filtersDirty.value = true
    } else {
        onBack()
    }
}

/**
 * LazyColumn content of the memory screen: the search field, the add button,
 * the section or row list, and the filter chips.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.memoryListContent(
    header: Boolean,
    selected: MutableState<String?>,
    query: MutableState<String>,
    category: MutableState<String?>,
    showDeleted: MutableState<Boolean>,
    page: MutableState<MemoryPage?>,
    newId: MutableState<String?>,
    cursor: MutableState<String?>,
    filtersDirty: MutableState<Boolean>,
) {
    // The heading and description appear only on the start view; inside a category the top bar
    // title names it.
    if (selected.value == null) item("head") {
        Text(
            "Локальная память",
            style = TextStyle(fontSize = 26.sp, fontWeight = Weight.Bold)
        )
        Text("Просматривайте, редактируйте и скрывайте пользовательские заголовки на устройстве.")
    }
    // Each edit to the query resets the cursor and sets the scroll flag, so a new search starts on
    // its first page at the top.
    item("search") {
        OutlinedTextField(
            query.value,
            {
                query.value = it
                cursor.value = null
                filtersDirty.value = true
            },
            Modifier
                .fillMaxWidth()
                .testTag("memory-search"),
            placeholder = { Text("Поиск заголовков") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = if (query.value.isNotEmpty()) {
                {
                    // The clear button appears only while the query has text. It resets the same
                    // three states as typing does.
                    IconButton({
                        query.value = ""
                        cursor.value = null
                        filtersDirty.value = true
                    }) {
                        Icon(Icons.Rounded.Clear, null)
                    }
                }
            } else null,
            singleLine = true
        )
    }
    // Assigns a fresh random id to the detail state, which opens the detail dialog for an id that
    // has no record yet.
    item("add") {
        OutlinedButton(
            {
                newId.value = UUID.randomUUID().toString()
            },
            Modifier.testTag("memory-add")
        ) {
            Icon(Icons.Rounded.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Новый заголовок")
        }
    }
    // header is MemoryScreen's blank flag, so the section heading and cards show only with no
    // category open and an empty query.
    if (header) item("sections") {
        Text(
            "Недавние категории",
            style = TextStyle(fontSize = 20.sp, fontWeight = Weight.Bold)
        )
    }
    if (header) {
        // Counts come from the page's groups. Any category the page does not report shows 0.
        val counts = page.value?.groups.orEmpty().toMap()
        // Known categories first, then any other groups the page reports
        val ordered = memoryCategories.keys.toList() + counts.keys.filter { it !in memoryCategories.keys }
        items(
            ordered,
            key = { "group:$it" }
        ) { key ->
            Card(
                {
                    // Opening a section makes it the selected category. It resets the cursor and
                    // requests a scroll to the top on the next load.
                    selected.value = key
                    cursor.value = null
                    filtersDirty.value = true
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("memory-section-$key"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.Label, null)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            memoryCategories[key] ?: key.orEmpty(),
                            fontWeight = Weight.Black
                        )
                        Text("${counts[key] ?: 0} заголовков • открыть записи")
                    }
                }
            }
        }
    } else {
        // Before the first page arrives, rows is empty but no empty message shows, because that
        // message needs a loaded rows list.
        val rows = page.value?.rows ?: emptyList()
        // Row ids are the lazy keys, so ids must be unique within one page.
        items(rows, key = { it.id }) { header ->
            Card(
                { newId.value = header.id },
                Modifier
                    .fillMaxWidth()
                    .testTag("memory-row"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.Label,
                        null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            header.title,
                            fontWeight = Weight.Bold
                        )
                        Text(memoryLabel(header.category))
                    }
                }
            }
        }
        // Shows only once a page has loaded with zero rows, not while the page is still null.
        if (page.value?.rows != null && rows.isEmpty()) item("empty") {
            Text("Совпадающих заголовков нет")
        }
    }
    item("filters") {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // This choice reads and writes the state passed as category, which is MemoryScreen's
            // sortKey, and it restarts paging like the other filters do.
            MemoryChoice(
                "Актуальность",
                category.value,
                listOf(null, "CURRENT", "HISTORICAL", "UNCERTAIN")
            ) {
                category.value = it
                cursor.value = null
                filtersDirty.value = true
            }
            // Toggles the state passed as showDeleted, which is MemoryScreen's scrollRequest, a
            // key of the load effect.
            FilterChip(
                showDeleted.value,
                {
                    showDeleted.value = !showDeleted.value
                    cursor.value = null
                    filtersDirty.value = true
                },
                { Text("Показать скрытые") },
                Modifier.testTag("memory-show-deleted")
            )
        }
    }
}

/**
 * Detail dialog for one memory. Loads its editor, form, comparison, backlinks and
 * source, and shows the text, file, version and history dialogs opened from it.
 */
@Composable
fun MemoryDetail(
    g: PreviewGraph,
    id: String,
    onDismiss: () -> Unit,
    onNavigate: (String) -> Unit,
    saveMemory: (MemoryEditor, JSONObject, JSONObject, String, Boolean) -> Unit =
        { editor, optimistic, body, notes, source ->
            MemoryStore(g.store).save(editor, optimistic, body, notes, source)
        },
) {
    // State that is remembered with id resets when the dialog switches to another record. busy,
    // showing, backlinks, writeMode and viewingFile use plain remember, so they keep their values
    // across such a switch. editing, editingText, history and backlinkAfter are saveable and also
    // survive recreation.
    val store = remember(g) { MemoryStore(g.store) }
    val scope = rememberCoroutineScope()
    val formState = remember(id) { mutableStateOf<MemoryForm?>(null) }
    var form by formState
    val savedState = remember(id) { mutableStateOf<MemoryEditor?>(null) }
    var saved by savedState
    val editingState = rememberSaveable(id) { mutableStateOf(false) }
    var editing by editingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val comparisonState = remember(id) { mutableStateOf<MemoryComparison?>(null) }
    var comparison by comparisonState
    // Set by any failed load and never cleared within one id. It gives the unreadable message top
    // priority in MemoryDialogContent.
    var unreadable by remember(id) { mutableStateOf(false) }
    val refusalState = remember(id) { mutableStateOf<MemoryRefusal?>(null) }
    var refusal by refusalState
    // Passed to MemoryDialogContent as draftStored. It holds whether the last draft write to the
    // store succeeded, and starts true.
    val keepOpenState = remember(id) { mutableStateOf(true) }
    var keepOpen by keepOpenState
    var versionView by remember(id) { mutableStateOf<MemoryVersionView?>(null) }
    var showing by remember { mutableStateOf<Pair<String, String>?>(null) }
    var editingText by rememberSaveable(id) { mutableStateOf<String?>(null) }
    var history by rememberSaveable(id) { mutableStateOf(false) }
    var backlinks by remember { mutableStateOf<List<MemoryHeader>>(emptyList()) }
    val backlinkAfterState = rememberSaveable(id) { mutableStateOf<String?>(null) }
    var backlinkAfter by backlinkAfterState
    val writeModeState = remember { mutableStateOf("put") }
    var writeMode by writeModeState
    var viewingFile by remember { mutableStateOf<Pair<String, LongText>?>(null) }
    var source by remember(id) { mutableStateOf<MemorySource?>(null) }
    // The list position belongs to one memory id.
    val listState = key(id) { rememberLazyListState() }
    val changes by g.store.changes.collectAsState()
    val useEnglish = english()
    LaunchedEffect(id) {
        runCatching {
            // Loads both the saved editor and the draft form once per id. The editing flag is then
            // worked out from the saved state (rev, generation, deleted), whether the draft
            // differs from it, and the current saveable flag.
            withContext(Dispatchers.IO) { memoryDetailPair(store, id) }
        }.onSuccess { (loaded, loadedForm) ->
            saved = loaded
            form = loadedForm
            editing = memoryEditing(
                memoryMode(loaded.rev, loaded.generation, loaded.deleted, memoryDraftDiffers(loaded, loadedForm)),
                editing
            )
        }.onFailure {
            // Cancellation is rethrown so that switching ids stops this load; any other failure
            // only marks the record unreadable.
            if (it is CancellationException) throw it
            unreadable = true
        }
    }
    LaunchedEffect(id, changes) {
        try {
            // Runs again on every store change and replaces only the saved editor, so an open
            // draft is left untouched.
            val loaded = withContext(Dispatchers.IO) { memoryDetailCurrent(store, id) }
            saved = loaded
            // For these statuses the comparison is loaded only if none is present yet, and any
            // earlier refusal is cleared, so the message line shows the conflict notice instead.
            if (loaded.status in setOf("conflict", "retired", "blocked")) {
                if (comparison == null) {
                    comparison = withContext(Dispatchers.IO) { loadMemoryComparison(g, store, id) }
                }
                refusal = null
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            unreadable = true
        }
    }
    LaunchedEffect(id, backlinkAfter, changes) {
        // Re-runs when the backlink cursor moves, so the "more" button swaps in the next batch.
        backlinks = withContext(Dispatchers.IO) { MemoryReader(g.store).backlinks(id, backlinkAfter) }
    }
    LaunchedEffect(id, saved?.rev, changes) {
        val body = saved?.body
        val sourceId = body?.nullable("sourceId")
        val sourceRevision = body?.nullable("sourceRevision")?.toLongOrNull()
        // A source is looked up only when every condition holds. sourceStatus must be "user", the
        // source id must pass isUserField, sourceTarget must not be null, and sourceRevision must
        // parse as a Long. Otherwise the source button is hidden.
        if (
            body == null ||
            body.getString("sourceStatus") != "user" ||
            !MemorySourceReader.isUserField(sourceId) ||
            body.isNull("sourceTarget") ||
            sourceRevision == null
        ) {
            source = null
        } else {
            source = withContext(Dispatchers.IO) {
                memoryDetailSource(g, body, sourceId, sourceRevision)
            }
        }
    }
    // Dismissing is ignored while a save runs, so a save in progress cannot be abandoned by
    // tapping outside or pressing back.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        MemoryDialogContent(
            g,
            id,
            useEnglish,
            store,
            listState,
            onDismiss,
            onNavigate,
            saveMemory,
            scope,
            busyState,
            editingState,
            savedState,
            formState,
            comparisonState,
            refusalState,
            source,
            backlinks,
            backlinkAfterState,
            unreadable,
            keepOpenState,
            writeModeState,
            { showing = it },
            { viewingFile = it },
            { editingText = it },
            { versionView = it },
            { history = true },
            { unreadable = true },
        )
    }

    // The text, file, editor, version and history dialogs each open when their state is set. They
    // are composed outside the main dialog's content.
    showing?.let { (title, body) ->
        ExactTextDialog(
            title = title,
            text = body,
            onDismiss = { showing = null },
        )
    }
    viewingFile?.let { (name, file) ->
        ExactFileDialog(
            title = name,
            original = file,
            metadata =
                "${file.bytes} байт UTF-8, читается частями"
        ) { viewingFile = null }
    }
    // key(id, field) throws away the editor's composition when the record or field changes. The
    // editor's saved text is also keyed by "$id:$field", so drafts of different fields do not mix.
    editingText?.let { field ->
        form?.let { memoryForm ->
            key(id, field) {
                val initial = memoryForm.body.nullable(field).orEmpty()
                MemoryTextEditor(
                    draftKey = "$id:$field",
                    field = field,
                    initial = initial,
                    onDismiss = { editingText = null },
                ) { value -> memoryDraftEdit(field, formState, busy, store, keepOpenState, value) }
            }
        }
    }
    // Choosing a target in a version dialog closes it first and then switches the detail to that
    // id.
    versionView?.let { view ->
        MemoryVersionDialog(g, view, { versionView = null }) { target ->
            versionView = null
            onNavigate(target)
        }
    }
    // Navigating from history closes the history dialog before switching records.
    if (history) {
        MemoryHistory(g, id, { target ->
            history = false
            onNavigate(target)
        }) { history = false }
    }
}

/** Writes one edited field into the draft; the draft is kept on the device like memoryDetailEdit does. */
private fun memoryDraftEdit(field: String, formState: MutableState<MemoryForm?>, busy: Boolean, store: MemoryStore, storedState: MutableState<Boolean>, value: String) {
    // Ignores edits while a save runs or before the form has loaded. The body is rebuilt from its
    // JSON text, so the new form gets its own object and the old form's body is not changed.
    // runBlocking holds the calling thread until the store write finishes; its success becomes the
    // stored flag, and the form is updated even when the write fails.
    if (busy) return
    val form = formState.value ?: return
    val next = form.copy(body = JSONObject(form.body.toString()).put(field, value))
    storedState.value = runCatching { runBlocking(Dispatchers.IO) { store.writeVisit(next) } }.isSuccess
    formState.value = next
}

/** Exact fields of one version, as the version dialog shows them in full. */
fun memoryNoteSummary(editor: MemoryEditor): String = editor.body.toString(2) + "\n\n" + editor.links.toString(2)

/**
 * Edits one text field in a dialog. Cancel drops the typed text, and Save hands it to onSave
 * before closing.
 */
@Composable
private fun MemoryTextEditor(draftKey: String, field: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Saveable under draftKey, so the typed text survives recreation while the dialog stays open
    // for the same record and field.
    var value by rememberSaveable(draftKey) { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth().testTag("memory-text-$field"), minLines = 4)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onDismiss) { Text(tr("Отмена", "Cancel")) }
                    TextButton({ onSave(value); onDismiss() }) { Text(tr("Сохранить", "Save")) }
                }
            }
        }
    }
}

/** Earlier revisions of a note; a chosen one opens with its fields and links. */
@Composable
private fun MemoryHistory(g: PreviewGraph, id: String, onNavigate: (String) -> Unit, onDismiss: () -> Unit) {
    // past stays null while reading, which shows the reading text, and an empty list shows the
    // no-revisions text.
    val past by produceState<List<MemoryPast>?>(null, id) { value = withContext(Dispatchers.IO) { memoryHistoryLoad(g, id) } }
    var chosen by remember { mutableStateOf<MemoryVersionView?>(null) }
    val selected = remember { mutableStateOf<MemoryPast?>(null) }
    // Opening a revision reads its body and takes its links array, or an empty array, as the links
    // object. It wraps both in an editor with the revision's id and rev and zeros for the other
    // two numbers.
    LaunchedEffect(selected.value) {
        val p = selected.value ?: return@LaunchedEffect
        val body = withContext(Dispatchers.IO) { MemoryReader(g.store).past(p) }
        val links = JSONObject().put("links", body.optJSONArray("links") ?: JSONArray())
        chosen = MemoryVersionView(p.label, "history", MemoryEditor(p.id, p.rev, 0, 0, body, links))
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ScreenTopBar(tr("Прежние редакции", "Earlier revisions"), onDismiss, testTag = "memory-history-back")
                past?.let { list ->
                    if (list.isEmpty()) Text(tr("Прежних редакций нет.", "No earlier revisions."))
                    list.indices.forEach { MemoryHistoryItemContent(list, selected)(it) }
                } ?: Text(tr("Чтение…", "Reading…"))
            }
        }
    }
    // Closing the version dialog also clears selected. The load effect is keyed on the selection,
    // so this lets the same revision be chosen again.
    chosen?.let { view -> MemoryVersionDialog(g, view, { chosen = null; selected.value = null }) { chosen = null; onNavigate(it) } }
}

/** The note itself: fields or editor, source, links, backlinks and the actions on them. */
@Composable
private fun MemoryDialogContent(
    g: PreviewGraph,
    id: String,
    en: Boolean,
    store: MemoryStore,
    listState: LazyListState,
    onDismiss: () -> Unit,
    onNavigate: (String) -> Unit,
    saveMemory: (MemoryEditor, JSONObject, JSONObject, String, Boolean) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    saved: MutableState<MemoryEditor?>,
    form: MutableState<MemoryForm?>,
    comparison: MutableState<MemoryComparison?>,
    refusal: MutableState<MemoryRefusal?>,
    source: MemorySource?,
    backlinks: List<MemoryHeader>,
    backlinkAfter: MutableState<String?>,
    unreadable: Boolean,
    draftStored: MutableState<Boolean>,
    action: MutableState<String>,
    onShow: (Pair<String, String>) -> Unit,
    onFile: (Pair<String, LongText>) -> Unit,
    onEditText: (String) -> Unit,
    onVersion: (MemoryVersionView) -> Unit,
    onHistory: () -> Unit,
    onUnreadable: () -> Unit,
) {
    // Saves the form (or deletes/restores the note); a refusal keeps the draft and may load the comparison.
    fun save(kind: String, confirmed: Boolean = false) {
        // Returns early while busy or before both the draft and the saved editor exist. expected
        // is the version the write is checked against. A confirmed retry uses the comparison's
        // local version, or the saved one if there is no comparison. A plain put uses the draft's
        // expected version, and delete or restore use the saved editor.
        if (busy.value) return
        val draft = form.value ?: return
        val base = saved.value ?: return
        val expected = if (confirmed) comparison.value?.local ?: base else if (kind == "put") draft.expected else base
        // Remembering the kind lets the compare row's "apply" button repeat the same action with
        // confirmed set.
        action.value = kind
        busy.value = true
        scope.launch {
            try {
                // Runs off the main thread. It returns the new saved editor and whether the draft
                // was kept on the device.
                val (edit, stored) = withContext(Dispatchers.IO) { saveMemoryWithRebase(expected, confirmed, store, id, false, saveMemory, draft, kind) }
                saved.value = edit
                // After a save the form is rebuilt from the saved result, so the draft matches the
                // stored record again and editing ends.
                form.value = MemoryForm(edit, edit.body, edit.links)
                editing.value = false
                comparison.value = null
                draftStored.value = stored
                refusal.value = null
                g.enqueue()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // The comparison is loaded only when memorySaveFailure marks the failure as
                // needing one. A failure to load it is ignored, so the refusal below is still
                // recorded.
                if (memorySaveFailure(cause.message, en).compare) try { comparison.value = withContext(Dispatchers.IO) { loadMemoryComparison(g, store, id) } } catch (load: CancellationException) { throw load } catch (_: Exception) { }
                refusal.value = MemoryRefusal(cause.message)
            } finally {
                // busy is reset in finally, so the buttons enable again after success, failure or
                // cancellation.
                busy.value = false
            }
        }
    }
    // Every edit goes through memoryDraftWrite. A null argument keeps that part of the draft as it
    // is.
    fun edit(body: JSONObject? = null, links: JSONObject? = null) = memoryDraftWrite(form, store, draftStored, body, links)
    PageSystemBars()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            ScreenTopBar(tr("База знаний", "Knowledge base"), onDismiss, busy.value, "memory-detail-back")
            // Only one message shows, in this order: unreadable, then the last refusal, then the
            // conflict notice for a conflicting, retired or blocked saved record.
            val message = when {
                unreadable -> memoryUnreadable(en)
                refusal.value != null -> memorySaveFailure(refusal.value?.code, en, draftStored.value).message
                saved.value?.status in setOf("conflict", "retired", "blocked") -> memoryConflictNotice(draftStored.value, en)
                else -> null
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                message?.let { MemoryErrorLine(it, "memory-error") }
                if (!draftStored.value) MemoryErrorLine(memoryDraftNotStored(en), "memory-draft-not-stored")
            }
            val editor = saved.value
            val draft = form.value
            // Until both the saved editor and the draft have loaded, only the reading text shows.
            if (editor == null || draft == null) {
                Text(tr("Чтение…", "Reading…"), Modifier.padding(16.dp))
                return@Column
            }
            // In edit mode the fields and links come from the draft; otherwise they come from the
            // saved record.
            val body = if (editing.value) draft.body else editor.body
            val links = (if (editing.value) draft.links else editor.links).getJSONArray("links").objects()
            val actions = memoryActions(editing.value, editor.deleted)
            LazyColumn(
                Modifier.weight(1f).testTag("memory-detail"),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                comparison.value?.let { pair ->
                    item("compare") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Repeats the last action with confirmed set, so save checks it
                            // against the comparison's local version.
                            TextButton({ save(action.value, true) }, enabled = !busy.value) { Text("Применить после сравнения") }
                            TextButton({ onVersion(MemoryVersionView("Версия на сервере", "remote", pair.remote)) }) { Text("Версия на сервере") }
                            TextButton({ onVersion(MemoryVersionView("Текущая локальная версия", "local", pair.local)) }) { Text("Текущая локальная версия") }
                        }
                    }
                }
                item("card") {
                    DetailCard(if (editing.value) tr("Редактирование записи", "Editing the record") else null) {
                        if (editing.value) {
                            listOf("title" to tr("Тема", "Subject"), "text" to tr("Что помнить", "What to remember")).forEach { (key, label) ->
                                OutlinedTextField(
                                    body.nullable(key).orEmpty(),
                                    { edit(body = JSONObject(body.toString()).put(key, it)) },
                                    Modifier.fillMaxWidth().testTag("memory-field-$key"),
                                    enabled = !busy.value,
                                    label = { Text(label) },
                                    minLines = if (key == "text") 3 else 1,
                                )
                            }
                            TextButton({ onEditText("text") }) { Text(tr("Редактировать текст целиком", "Edit the whole text")) }
                            MemoryChoice("Тип", body.nullable("category"), memoryCategories.keys.toList(), !busy.value, "Раздел") { edit(body = JSONObject(body.toString()).put("category", it ?: JSONObject.NULL)) }
                            MemoryChoice("Актуальность", body.nullable("validity"), listOf("CURRENT", "HISTORICAL", "UNCERTAIN"), !busy.value) { edit(body = JSONObject(body.toString()).put("validity", it ?: JSONObject.NULL)) }
                            MemoryChoice("Временной характер", body.nullable("scope"), listOf("STABLE", "EPISODE", "UNSPECIFIED"), !busy.value) { edit(body = JSONObject(body.toString()).put("scope", it ?: JSONObject.NULL)) }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button({ save("put") }, Modifier.testTag("memory-save"), enabled = !busy.value) { Text(if (busy.value) tr("Сохранение…", "Saving…") else tr("Сохранить", "Save")) }
                                TextButton({
                                    // A record with rev and generation both 0 has never been
                                    // saved, so cancel closes the dialog. Otherwise cancel copies
                                    // the saved body and links back into the draft and leaves edit
                                    // mode.
                                    if (editor.rev == 0L && editor.generation == 0L) onDismiss()
                                    else { edit(editor.body, editor.links); editing.value = false }
                                }, Modifier.testTag("memory-cancel"), enabled = !busy.value) { Text(tr("Отмена", "Cancel")) }
                            }
                        } else {
                            Text(archivePreview(body.nullable("title") ?: "Без заголовка"), style = MaterialTheme.typography.titleLarge)
                            Text(memoryLabel(body.nullable("category")), color = MaterialTheme.colorScheme.primary)
                            Text(
                                "${memoryValidity(body.nullable("validity"))} · " + memorySavedLabel(memorySaved(editor.rev, editor.generation, editor.status), en) + if (editor.deleted) " · Удалена" else "",
                                Modifier.testTag("memory-saved-state"),
                                style = MaterialTheme.typography.labelSmall,
                            )
                            val textLabel = tr("Текст", "Text")
                            body.nullable("text")?.let { text ->
                                Text(archivePreview(text))
                                // The full-text button appears only when archivePreview shortened
                                // the text.
                                if (archivePreview(text) != text) TextButton({ onShow(textLabel to text) }) { Text(tr("Читать полностью", "Read in full")) }
                            }
                            Row {
                                if (actions.edit) TextButton({ editing.value = true }, Modifier.testTag("memory-edit"), enabled = !busy.value) { Text(tr("Редактировать", "Edit")) }
                                if (actions.restore) TextButton({ save("restore") }, Modifier.testTag("memory-restore"), enabled = !busy.value) { Text(tr("Восстановить", "Restore")) }
                                if (actions.delete) TextButton({ save("delete") }, Modifier.testTag("memory-delete"), enabled = !busy.value) { Text(tr("Удалить", "Delete")) }
                                TextButton(onHistory, Modifier.testTag("memory-history-open")) { Text(tr("Прежние редакции", "Earlier revisions")) }
                            }
                        }
                    }
                }
                source?.let { found ->
                    item("source") {
                        // A long source opens in the file viewer; any other source opens as text,
                        // empty if it has none. The button is disabled while the source is missing
                        // or pending.
                        TextButton({ val title = MemorySourceReader.label("${found.kind}.${found.field}", en); found.long?.let { onFile(title to it) } ?: onShow(title to found.text.orEmpty()) }, Modifier.testTag("memory-source-open"), enabled = !found.missing && !found.pending) { Text("Открыть исходную реплику") }
                    }
                }
                item("links-title") { Text(tr("Связанные записи", "Linked records"), style = MaterialTheme.typography.titleMedium) }
                if (links.isEmpty()) item("links-empty") { Text(tr("Связей пока нет.", "No links yet.")) }
                links.forEachIndexed { index, link ->
                    item("link:$index") {
                        MemoryLinkCard(g, link, "memory-link-$index", onNavigate, !busy.value)
                        if (editing.value) TextButton({
                            // Builds a new links array without this index and writes it into a
                            // copy of the draft's links. In edit mode the displayed links are the
                            // draft's, so the indices line up.
                            val kept = JSONArray().also { a -> links.forEachIndexed { i, other -> if (i != index) a.put(other) } }
                            edit(links = JSONObject(draft.links.toString()).put("links", kept))
                        }, enabled = !busy.value) { Text(tr("Удалить связь", "Remove the link")) }
                    }
                }
                // Adding links is offered only in edit mode and only while fewer than 8 links
                // exist.
                if (editing.value && links.size < 8) item("add-link") {
                    MemoryAddLink(g, id, !busy.value) { link -> edit(links = JSONObject(draft.links.toString()).put("links", JSONArray(draft.links.getJSONArray("links").toString()).put(link))) }
                }
                item("back-title") { Text(tr("Ссылаются на эту запись", "Records that link here"), style = MaterialTheme.typography.titleMedium) }
                if (backlinks.isEmpty()) item("back-empty") { Text(tr("Ссылок пока нет.", "No backlinks yet.")) }
                // Shows at most the first 20 backlinks, keyed by id.
                items(backlinks.take(20).size, key = { "back:${backlinks[it].id}" }) { MemoryBacklinkItem(it, backlinks, onNavigate) }
                // When more than 20 came back, the 20th id becomes the cursor, and the backlink
                // effect loads the next batch after it.
                if (backlinks.size > 20) item("back-more") { TextButton({ backlinkAfter.value = backlinks[19].id }) { Text("Ещё обратные ссылки") } }
            }
        }
    }
}

/** Writes the changed body or links into the draft and keeps it on the device. */
private fun memoryDraftWrite(formState: MutableState<MemoryForm?>, store: MemoryStore, storedState: MutableState<Boolean>, body: JSONObject?, links: JSONObject?) {
    // Same write path as memoryDraftEdit but with no busy check. The stored flag follows the
    // write's success, and the form is replaced even when the write fails.
    val form = formState.value ?: return
    val next = form.copy(body = body ?: form.body, links = links ?: form.links)
    storedState.value = runCatching { runBlocking(Dispatchers.IO) { store.writeVisit(next) } }.isSuccess
    formState.value = next
}

/** Picks another note as a link target; the link needs its evidence before it is added. */
@Composable
private fun MemoryAddLink(g: PreviewGraph, id: String, enabled: Boolean, onAdd: (JSONObject) -> Unit) {
    // The search state is local to this block. Each query change runs memoryAddLinkLoad with the
    // current cursor and fills page.
    val query = remember { mutableStateOf("") }
    val after = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf<MemoryPage?>(null) }
    val target = remember { mutableStateOf<MemoryHeader?>(null) }
    var evidence by remember { mutableStateOf("") }
    LaunchedEffect(query.value) { memoryAddLinkLoad(g, query, after, page) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().testTag("memory-link-search"), enabled = enabled, label = { Text(tr("Добавить связь", "Add a link")) }, singleLine = true)
        val rows = page.value?.rows.orEmpty()
        // Each result row gets the target state, and choosing one shows the evidence field below
        // the list.
        rows.indices.forEach { MemoryAddLinkItem(it, rows, id, target) }
        target.value?.let { chosen ->
            Text(chosen.title)
            OutlinedTextField(evidence, { evidence = it }, Modifier.fillMaxWidth().testTag("memory-link-evidence"), label = { Text(tr("Основание связи", "Evidence of the link")) })
            TextButton({
                // New links always have relation RELATED and a null targetKey. Adding is enabled
                // only when the evidence is not blank, and afterwards the picker resets so the
                // next link starts empty.
                onAdd(JSONObject().put("targetKey", JSONObject.NULL).put("target", chosen.id).put("relation", "RELATED").put("evidence", evidence))
                target.value = null
                evidence = ""
            }, Modifier.testTag("memory-link-add"), enabled = enabled && evidence.isNotBlank()) { Text(tr("Добавить", "Add")) }
        }
    }
}


/**
 * True when either the body or the links differ after canonical() is applied to both the draft and
 * the saved editor.
 */
private fun memoryDraftDiffers(initial: MemoryEditor, draft: MemoryForm) =
    canonical(draft.body) != canonical(initial.body) ||
        canonical(draft.links) != canonical(initial.links)

/** Opens the note that links here. */
fun MemoryBacklinkClick(onNavigate: (String) -> Unit, memory: MemoryHeader): () -> Unit = { onNavigate(memory.id) }

/**
 * Shows only the title of a record that links here.
 */
@Composable
fun MemoryBacklinkLabel(memory: MemoryHeader) {
    Text(memory.title)
}

/** Selects a past revision, or clears the selection when it is already chosen. */
internal fun MemoryHistoryToggle(past: MemoryPast, selected: MutableState<MemoryPast?>): () -> Unit =
    { selected.value = if (selected.value == past) null else past }

/**
 * Every history entry shares one test tag, so tests find them as a group.
 */
@Composable
internal fun MemoryHistoryEntryLabel(past: MemoryPast) {
    Text(past.label, Modifier.testTag("memory-history-item"))
}
