/*
 * Shows a full-screen dialog for browsing stored memories, filtered by text, category, validity
 * and deleted state, and loads one page at a time off the main thread. Filters and the paging
 * cursor live in saveable state. A change to any of them, or to the store's change counter,
 * restarts the load effect, which replaces the shown page. Each filter callback clears the cursor
 * and sets a reset flag, so the next successful load scrolls back to the top. Tapping a row opens
 * a detail view over the list.
 */
package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun MemoryScreen(g: PreviewGraph, onDismiss: () -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var validity by rememberSaveable { mutableStateOf<String?>(null) }
    var deleted by rememberSaveable { mutableStateOf(false) }
    var after by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Page and error use plain remember, so they start empty after recreation until the effect
    // reloads them.
    var page by remember { mutableStateOf<MemoryPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only filter changes set this flag, and only a successful load clears it, so a failed load
    // leaves it pending. Loading more pages never sets it, so the scroll position is kept when
    // paging.
    var reset by rememberSaveable { mutableStateOf(false) }
    val scroll = rememberLazyListState()
    // Reading the counter here makes it a key of the effect below, so edits to the store reload
    // the current page with the same filters.
    val changeCounter by g.store.changes.collectAsState()

    // Reloads the page whenever a filter, the cursor or the store contents change.
    LaunchedEffect(query, category, validity, deleted, after, changeCounter) {
        // When any key changes, the running effect is cancelled. The CancellationException is
        // rethrown below so that it is not shown as a read error.
        runCatching { withContext(Dispatchers.IO) { readMemoryPage(g, query, category, validity, deleted, after) } }
            .onSuccess {
                page = it
                // A successful load clears any message left by an earlier failure.
                error = null
                if (reset) {
                    // The scroll is requested only after the new page is assigned, so it applies
                    // to the freshly filtered results.
                    scroll.requestScrollToItem(0)
                    reset = false
                }
            }
            .onFailure { if (it is CancellationException) throw it else error = "Не удалось прочитать память" }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        LazyColumn(
            state = scroll,
            modifier = Modifier.fillMaxSize().background(Ink).statusBarsPadding(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { PlainHeader("Память", onDismiss) }
            item {
                MemorySearchPanel(
                    query = query,
                    onQueryChange = { query = it; after = null; reset = true },
                    category = category,
                    onCategoryChange = { category = it; after = null; reset = true },
                    validity = validity,
                    onValidityChange = { validity = it; after = null; reset = true },
                    deleted = deleted,
                    onDeletedChange = { deleted = it; after = null; reset = true },
                )
            }
            error?.let { message -> item { Text(message, color = Mist) } }
            page?.items?.let { entries ->
                if (entries.isEmpty()) item { EmptyNotice("Ничего не найдено", "Поиск пустой. Попробуйте другой запрос или сбросьте фильтры.") }
                else {
                    // Rows are keyed by memory id so they keep their identity across reloads; a
                    // page with duplicate ids would make the lazy list throw.
                    items(entries, key = { it.id }) { item ->
                        MemoryRow(item) { selectedId = item.id }
                    }
                }
            }
            if (page?.hasMore == true) item {
                Button(
                    onClick = { after = page?.nextAfter },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = CardTop, contentColor = Mist),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("Загрузить ещё") }
            }
        }
    }
    // The detail view is drawn outside the list dialog. One callback closes it, and the other
    // switches it to a different memory id.
    selectedId?.let { id -> MemoryDetail(g, id, { selectedId = null }, { selectedId = it }) }
}

/**
 * Turns the screen's filter state into page arguments, for example a query of "  cat " becomes
 * "cat" and a blank query becomes null.
 */
private fun readMemoryPage(
    graph: PreviewGraph,
    query: String,
    category: String?,
    validity: String?,
    deleted: Boolean,
    after: String?,
): MemoryPage {
    // A validity name that matches no enum entry returns an empty page with a count of zero
    // instead of querying without a status filter. The return exits readMemoryPage because let is
    // inline.
    val validityStatus = validity?.let { status ->
        MemoryValidity.entries.firstOrNull { it.name == status }
            ?: return MemoryPage(emptyList(), null, hasMore = false, totalCount = 0)
    }
    return graph.memories.page(MemoryPageArgs(
        query = query.trim().ifBlank { null },
        category = category,
        status = validityStatus,
        deleted = deleted,
        afterId = after,
    ))
}
