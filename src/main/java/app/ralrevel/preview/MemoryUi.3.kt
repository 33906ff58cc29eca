package app.ralrevel.preview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.collections.lastOrNull

// Body of the memory screen: top bar, error line, the list with its paging buttons, and back handling.
@Composable
private fun MemoryScreen(
    selected: MutableState<String?>,
    query: MutableState<String>,
    pending: MutableState<String?>,
    overlay: MutableState<String?>,
    onBack: () -> Unit,
    loadingMore: MutableState<Boolean>,
    listState: LazyListState,
    sortKey: MutableState<String?>,
    scrollRequest: MutableState<String?>,
    listError: MutableState<String?>,
    page: MutableState<MemoryPage?>,
) {
    // With no entry selected and an empty or whitespace-only query, the paging row is hidden even
    // if a page is loaded.
    val blank = selectedValue(selected) == null && queryValue(query).isBlank()
    PageSystemBars()
    // Back first closes the open entry and reloads the list; only then it leaves the screen.
    BackHandler(enabled = overlayValue(overlay) == null) {
        if (selectedValue(selected) != null) {
            setSelectedValue(selected, null)
            setPendingValue(pending, null)
            setLoadingMore(loadingMore, true)
        } else {
            onBack()
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The top-bar arrow repeats the back handler's steps, so both must change together.
            ScreenTopBar(
                title = selectedValue(selected)?.let(::memoryLabel) ?: tr("База знаний", "Knowledge base"),
                onBack = {
                    if (selectedValue(selected) != null) {
                        setSelectedValue(selected, null)
                        setPendingValue(pending, null)
                        setLoadingMore(loadingMore, true)
                    } else {
                        onBack()
                    }
                },
                testTag = "memory-back",
            )
            // The error line sits above the list and does not replace it.
            listErrorValue(listError)?.let { errorMessage ->
                Box(Modifier.padding(horizontal = 16.dp)) {
                    MemoryErrorLine(errorMessage, "memory-list-error")
                }
            }
            // weight(1f) gives the list only the space left over, which keeps the paging row below
            // it on screen.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).testTag("memory-list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                memoryListContent(blank, selected, query, pending, overlay, loadingMore, page, sortKey, scrollRequest)
            }
            if (!blank) {
                val currentPage = memoryPage(page)
                // The cursor is a single pending id, so Back can only clear it and return to the
                // first page, not step to the previous one.
                val canPrev = pendingValue(pending) != null
                val canNext = currentPage?.more == true
                if (canPrev || canNext) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        TextButton(
                            onClick = {
                                setPendingValue(pending, null)
                                setLoadingMore(loadingMore, true)
                            },
                            enabled = canPrev,
                        ) { Text(tr("Назад", "Back")) }
                        // Next uses the id of the last shown row as the cursor for the following
                        // page. With no rows the cursor becomes null, the same as the first page.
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
}
