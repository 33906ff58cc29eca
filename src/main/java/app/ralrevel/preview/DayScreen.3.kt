package app.ralrevel.preview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun onProfileSaved(
    save: Boolean,
    scope: CoroutineScope,
    graph: PreviewGraph,
    profile: MutableState<Boolean>,
    secondary: MutableState<Boolean>,
) {
    // Only the save runs on the IO dispatcher and is not awaited, so both flags are cleared at
    // once, even while the save is still running or if it fails.
    if (save) {
        scope.launch(Dispatchers.IO) { saveProfile(graph) }
    }
    // Both flags are cleared whether or not the profile was saved, so cancelling also closes both
    // panels.
    profile.setProfileOpen(false)
    secondary.setSecondaryOpen(false)
}

@Composable
private fun SourceSection(
    graph: PreviewGraph,
    showSource: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
) {
    if (showSource.isSourceOpen()) {
        // Keyed on showSource so the same hide callback is kept across recompositions unless that
        // state object changes.
        val onHide = remember(showSource) { { showSource.setSourceOpen(false) } }
        SourceControls(graph, selectedDate.selectedDate(), onHide)
    }
}

private fun saveDraft(
    graph: PreviewGraph,
    draftText: MutableState<String>,
    text: String,
) {
    // The visible text is updated before the draft is persisted, on the caller's thread.
    draftText.setDraftText(text)
    graph.settingsDrafts.save(text)
}

@Composable
private fun SheetContent(
    dayInfoContent: @Composable () -> Unit,
    graph: PreviewGraph,
    showSource: MutableState<Boolean>,
    showProfile: MutableState<Boolean>,
    findingsOpen: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
) {
    // The three sheets are checked independently, so more than one can be shown in the same
    // composition.
    if (findingsOpen.isProfileOpen()) {
        dayInfoContent()
    }
    if (showSource.isWeightOpen()) {
        // Each sheet's close callback clears only the flag that opened it.
        WeightDetailSheet(graph, selectedDate.selectedDate()) {
            showSource.setWeightOpen(false)
        }
    }
    if (showProfile.isSecondWeightOpen()) {
        WeightDetailSheet(graph, selectedDate.selectedDate(), false) {
            showProfile.setSecondWeightOpen(false)
        }
    }
}

private fun launchEntryAction(
    scope: CoroutineScope,
    entry: DayEntry,
    graph: PreviewGraph,
    pending: MutableState<DayEntry>,
    stream: MutableState<DayEntry>,
    messages: MutableState<String>,
) {
    scope.launch { saveEntry(entry, graph, pending, stream, messages) }
}

private fun launchSheetHide(
    scope: CoroutineScope,
    sheet: SheetState,
) {
    scope.launch {
        collapseSheet(sheet)
    }
}

@Composable
private fun ColumnScope.DayEntrySheetContent(
    graph: PreviewGraph,
    entry: DayEntry,
    searchText: MutableState<String>,
    authorText: MutableState<String>,
    authorStart: MutableState<String>,
    authorEnd: MutableState<String>,
    scope: CoroutineScope,
    pending: MutableState<DayEntry>,
    feed: MutableState<String>,
    allowNavigation: Boolean,
    sheet: SheetState,
    selectedEntry: MutableState<DayEntry>,
    selectedMessages: MutableState<String>,
    snackbars: SnackbarHostState,
    visibleDetail: MutableState<String>,
) {
    val onClearDetail = remember(searchText) {
        {
            selectedEntry.setSelectedEntry(null)
            searchText.setSearchText(null)
        }
    }
    val onAuthor = remember(entry, authorText, authorStart, authorEnd) {
        {
            // Entries with a non-null originalOf do not open the author editor; the tap does
            // nothing.
            if (entry.originalOf == null) {
                authorText.openAuthor(authorStart, authorEnd, entry, "content")
            }
            Unit
        }
    }
    val onTime = remember(entry, authorText, authorStart, authorEnd) {
        {
            if (entry.originalOf == null) {
                authorText.openAuthor(authorStart, authorEnd, entry, "time")
            }
            Unit
        }
    }
    val onSave = remember(scope, graph, entry, pending) {
        {
            // selectedEntry and pending fill launchEntryAction's pending and stream slots in that
            // order.
            launchEntryAction(scope, entry, graph, selectedEntry, pending, selectedMessages)
        }
    }
    // Visibility toggles from this sheet are ignored; only onSetVisibility acts.
    val onVisibility = remember {
        { _: Boolean -> }
    }
    // As with the author and time taps, nothing happens for entries with a non-null originalOf.
    val onSetVisibility = remember(scope, graph, pending, feed, allowNavigation) {
        { setEntry: DayEntry, visible: Boolean ->
            if (setEntry.originalOf == null) {
                setVisibility(
                    scope,
                    graph,
                    snackbars,
                    allowNavigation,
                    pending,
                    selectedMessages,
                    selectedEntry,
                    feed,
                    visibleDetail,
                    setEntry,
                    visible,
                    false,
                )
            }
            Unit
        }
    }
    val onHide = remember(scope, sheet) {
        {
            launchSheetHide(scope, sheet)
        }
    }
    EntryDetail(
            graph,
            entry,
            onClearDetail,
            onAuthor,
            onTime,
            onSave,
            onVisibility,
            onSetVisibility,
            onHide,
        )
}

@Composable
private fun ColumnScope.DayEntryDetailSheet(
    graph: PreviewGraph,
    entry: DayEntry,
    searchText: MutableState<String>,
    authorText: MutableState<String>,
    authorStart: MutableState<String>,
    authorEnd: MutableState<String>,
    cardOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    feed: MutableState<String>,
    allowNavigation: Boolean,
    sheet: SheetState,
    data: DayView?,
    selectedEntry: MutableState<DayEntry>,
    selectedMessages: MutableState<String>,
    snackbars: SnackbarHostState,
    visibleDetail: MutableState<String>,
    pendingEntry: MutableState<DayEntry>,
) {
    val onClearDetail = remember(searchText) { { searchText.setEditText(null) } }
    val onAuthor = remember(entry, authorText, authorStart, authorEnd, cardOpen) {
        {
            // Without a core, the author tap opens the card instead of the author editor.
            if (entry.core != null) {
                authorText.openAuthor(authorStart, authorEnd, entry, "content")
            } else {
                cardOpen.setCardOpen(true)
            }
        }
    }
    val onTime = remember(entry, authorText, authorStart, authorEnd) {
        { openAuthorTime(entry, authorText, authorStart, authorEnd) }
    }
    // The refresh runs in scope, so it is cancelled along with that scope.
    val onRefresh = remember(scope, graph, feed) {
        { launchRefresh(scope, graph, feed, selectedEntry) }
    }
    val onVisibility = remember(scope, graph, entry, feed) {
        { checked: Boolean ->
            onCardVisibilityChanged(scope, graph, entry, selectedMessages, feed, selectedEntry, checked)
        }
    }
    val onSetVisibility = remember(scope, graph, feed, searchText, allowNavigation) {
        { setEntry: DayEntry, visible: Boolean ->
            setVisibility(
                scope,
                graph,
                snackbars,
                allowNavigation,
                feed,
                selectedEntry,
                visibleDetail,
                searchText,
                selectedMessages,
                setEntry,
                visible,
            )
        }
    }
    val onHide = remember(scope, sheet) { { hideSheet(scope, sheet) } }
    // No keys, so this lambda is created once and keeps the pendingEntry captured on first
    // composition.
    val onPending = remember { { entry: DayEntry -> pendingEntry.setPendingEntry(entry) } }
    EntryDetail(
            graph,
            entry,
            onClearDetail,
            onAuthor,
            onTime,
            onRefresh,
            onVisibility,
            onSetVisibility,
            onHide,
            onPending,
            data?.pulse ?: emptyList(),
        )
}

private fun openAuthorTime(
    entry: DayEntry,
    authorText: MutableState<String>,
    authorStart: MutableState<String>,
    authorEnd: MutableState<String>,
) {
    // Unlike the other sheet's time tap, this opens the editor without checking originalOf.
    authorText.openAuthor(authorStart, authorEnd, entry, "time")
}

private fun launchRefresh(
    scope: CoroutineScope,
    graph: PreviewGraph,
    feed: MutableState<String>,
    selectedEntry: MutableState<DayEntry>,
) {
    scope.launch { refreshDetail(graph, feed, selectedEntry) }
}

private fun openEntryFromCard(
    entry: DayEntry,
    searchText: MutableState<String>,
    authorText: MutableState<String>,
    authorStart: MutableState<String>,
) {
    searchText.openEntry(authorText, authorStart, entry)
}
