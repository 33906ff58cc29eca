/*
 * Draws the day screen: a tabbed Compose scaffold (day feed, goals, chat, stories) plus the bottom
 * sheets, editors and full pages it opens. PreviewScreen owns every piece of screen state as
 * remembered holders and hands those holders to small top-level functions, which read and write
 * them through one-line accessors. The day is read by graph.day into `view`, keyed on the shown
 * date, the store's change counter and a `loaded` flag; clearing `loaded` is how refreshes,
 * boundary edits and similar actions force a new read. Opening an entry sets `selectedKey`, which
 * triggers a fresh read into `original`, and a non-null `original` shows the detail sheet. Writes
 * (visibility, conflict resolution, note saves) run in the composition's coroutine scope with disk
 * work on Dispatchers.IO, then read the day and the shown entry again.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each reader returns the holder's current value and each setter replaces it, with nothing else
 * done; a reader called during composition subscribes that composition to the holder exactly as
 * reading .value directly would, so a later write from a coroutine recomposes it.
 */
private fun dateState4(state: MutableState<LocalDate>): LocalDate = state.value
private fun dateState7(state: MutableState<LocalDate>): LocalDate = state.value
private fun dayViewState10(state: MutableState<DayView?>): DayView? = state.value
private fun boolState13(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState14(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState16(state: MutableState<String?>): String? = state.value
private fun boolState19(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState20(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState22(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState23(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState25(state: MutableState<String?>): String? = state.value
private fun boolState28(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState29(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState31(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState32(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState35(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState36(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState38(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState39(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState41(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState42(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState44(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState45(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState47(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState48(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState50(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState51(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState53(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState54(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState56(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState57(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState59(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState60(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState62(state: MutableState<String?>): String? = state.value
private fun stringState65(state: MutableState<String?>): String? = state.value
private fun boolState68(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState69(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState71(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState72(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState74(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState75(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState77(state: MutableState<String?>): String? = state.value
private fun boolState80(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState81(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState83(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState84(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState86(state: MutableState<String?>): String? = state.value
private fun stringState89(state: MutableState<String?>): String? = state.value
private fun boolState92(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState93(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState95(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState96(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState98(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState99(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun intState101(state: MutableIntState): Int = state.intValue
private fun intState104(state: MutableIntState): Int = state.intValue
private fun boolState107(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState108(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState110(state: MutableState<String?>): String? = state.value
private fun stringState113(state: MutableState<String?>): String? = state.value
private fun longState116(state: MutableLongState): Long = state.longValue
private fun stringState119(state: MutableState<String?>): String? = state.value
private fun stringState122(state: MutableState<String?>): String? = state.value
private fun pairState125(state: MutableState<Pair<String, List<DayEntry>>?>): Pair<String, List<DayEntry>>? = state.value
private fun entryState128(state: MutableState<DayEntry?>): DayEntry? = state.value
private fun entryState131(state: MutableState<DayEntry?>): DayEntry? = state.value
private fun stringState134(state: MutableState<String?>): String? = state.value
private fun boolState138(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState139(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState141(state: MutableState<String?>): String? = state.value
private fun boolState147(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState148(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState150(state: MutableState<String>): String = state.value
private fun stringState153(state: MutableState<String?>): String? = state.value
private fun stringState156(state: MutableState<String>): String = state.value
private fun stringState159(state: MutableState<String?>): String? = state.value

/**
 * Fills three holders in order: the uuid string of the entry's id, the entry's kind, and the given
 * name. PreviewScreen passes editId, editKind and editAuthor here, and an editId equal to the open
 * entry's uuid is what makes the editor overlay appear, with editAuthor choosing "content" or
 * "time" for AuthorEditorScreen.
 */
private fun openAuthor(
    editId: MutableState<String?>,
    editKind: MutableState<String?>,
    editAuthor: MutableState<String?>,
    entry: DayEntry,
    name: String?,
) {
    setString154(editId, uuid(entry.id))
    setString151(editKind, entry.kind)
    setString157(editAuthor, name)
}
private fun boolState162(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState163(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun boolState167(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState168(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun stringState170(state: MutableState<String?>): String? = state.value
private fun stringState173(state: MutableState<String>): String = state.value
private fun intState177(state: MutableIntState): Int = state.intValue
private fun boolState180(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState181(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun intState183(state: MutableIntState): Int = state.intValue
private fun stringState186(state: MutableState<String?>): String? = state.value
private fun stringState189(state: MutableState<String?>): String? = state.value
private fun boolState192(state: MutableState<Boolean>): Boolean = state.value
private fun setBoolState193(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Closes the chooser, stores the picked date and clears the related text state.
private fun choose(
    showChooser: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    dateText: MutableState<String?>,
    date: LocalDate,
) {
    // PreviewScreen passes selectedKey as dateText, so picking a day also drops the open entry:
    // the selectedKey effect then sets `original` to null and the detail sheet disappears.
    setBoolState181(showChooser, false)
    setLocalDate5(selectedDate, date)
    setString26(dateText, null)
}
private fun stringState195(state: MutableState<String?>): String? = state.value

private fun dateSetState204(state: MutableState<Set<LocalDate>>): Set<LocalDate> = state.value
private fun intState213(state: MutableIntState): Int = state.intValue
/**
 * Reads the stored copy of the entry by id on the IO dispatcher; any exception turns into null, so
 * callers that only apply a non-null result keep showing the entry they already had.
 */
internal suspend fun reread(graph: PreviewGraph, e: DayEntry): DayEntry? = runCatching {
    withContext(Dispatchers.IO) { graph.reader.stored(e.id) }
}.getOrNull()

/**
 * Writes a hide/unhide edit OFF the main thread (the UI never waits on the
 * disk, and a failure never crashes the app), refreshes the day, re-reads the
 * entry so the detail stays truthful, and offers an undo for hiding.
 */
private fun previewScreenSetVisibility(
    scope: CoroutineScope,
    graph: PreviewGraph,
    snackbar: SnackbarHostState,
    english: Boolean,
    day: MutableState<LocalDate>,
    view: MutableState<DayView?>,
    original: MutableState<DayEntry?>,
    selectedKey: MutableState<String?>,
    message: MutableState<String?>,
    entry: DayEntry,
    hidden: Boolean,
    offerUndo: Boolean = true,
) {
    scope.launch {
        // The write runs on IO inside runCatching, so a disk failure lands in onFailure instead of
        // crashing the launched coroutine.
        runCatching { withContext(Dispatchers.IO) { setVisibility(entry, graph, hidden) } }
            .onSuccess {
                // Pokes the sync queue only after the visibility write succeeded.
                graph.enqueue()
                // The day re-read has its own runCatching: the write is already saved, so a
                // failing read must not reach onFailure and report "Not saved, nothing changed".
                runCatching { setDayView11(view, graph.day(dateState4(day))) }
                // The open detail is re-read only when it shows the same entry; ids are byte
                // arrays, whose == compares references, so both sides go through uuid() before
                // comparing.
                val fresh = entryState131(original)?.takeIf { uuid(it.id) == uuid(entry.id) }
                fresh?.let { reread(graph, it)?.let { updated -> setDayEntry132(original, updated) } }
                if (hidden) {
                    // Close the detail of the entry that was just hidden.
                    if (stringState25(selectedKey) == uuid(entry.id)) setString26(selectedKey, null)
                    // showSnackbar suspends until the snackbar is dismissed, times out or its
                    // action is tapped, so the undo check below runs only after that.
                    val result = snackbar.showSnackbar(
                        message = if (english) "Removed from the feed · kept in «Hidden and deleted»"
                        else "Убрано из ленты · запись в «Скрытые и удалённые»",
                        actionLabel = if (offerUndo) (if (english) "Undo" else "Отменить") else null,
                        withDismissAction = true,
                        duration = SnackbarDuration.Long,
                    )
                    // Undo shows the entry again, without offering another undo.
                    if (result == SnackbarResult.ActionPerformed) {
                        // With hidden = false the hidden branch is skipped, so the undo call
                        // writes, refreshes and re-reads but shows no snackbar of its own.
                        previewScreenSetVisibility(
                            scope = scope,
                            graph = graph,
                            snackbar = snackbar,
                            english = english,
                            day = day,
                            view = view,
                            original = original,
                            selectedKey = selectedKey,
                            message = message,
                            entry = entry,
                            hidden = false,
                            offerUndo = false,
                        )
                    }
                }
            }
            .onFailure { failure ->
                if (failure is CancellationException) throw failure
                // Cancellation was rethrown just above, so leaving the screen mid-write does not
                // post an error; any other failure becomes the error line shown under the day
                // header.
                setString171(
                    message,
                    (if (english) "Not saved, nothing changed: "
                    else "Не сохранено, ничего не изменилось: ")
                        .plus(actionError(failure.message ?: failure.javaClass.simpleName, english)),
                )
            }
    }
}

/**
 * Arguments are positional: PreviewScreen passes measureTarget, measureKind and selectedKey. A
 * non-null measureTarget makes its LaunchedEffect open the weight sheet, while a new selectedKey
 * makes the selectedKey effect read the entry fresh.
 */
private fun previewScreenOpenEntry(
    syntheticBefore: MutableState<String?>,
    syntheticAfter: MutableState<String?>,
    selectedKey: MutableState<String?>,
    entry: DayEntry,
) {
    // Measurement entries set the measurement target and kind; all others open their detail.
    when (val route = entryRoute(entry)) {
        is EntryRoute.Measurement -> {
            setString90(syntheticBefore, route.target)
            setString87(syntheticAfter, route.kind)
        }
        is EntryRoute.Detail -> setString26(selectedKey, route.key)
    }
}

/**
 * Records the shown day in the review navigation and raises showQualityCheck, which ReviewScreen
 * receives as openAtAnalysis; the callers also set showReview so the review screen is drawn.
 */
private fun openDayQualityCheck(
    navigation: ReviewNavigation,
    day: MutableState<LocalDate>,
    showQualityCheck: MutableState<Boolean>,
) {
    navigation.open(dateState4(day))
    setBoolState36(showQualityCheck, true)
}

/**
 * PreviewScreen passes profileDraft as text, onboardingSources as opened, note as pending, the
 * onboarding flag as busy and showSource as extra; the sheet is therefore drawn while onboarding
 * is true and closed by clearing that same flag.
 */
@Composable
private fun OnboardingProfileSheet(
    graph: PreviewGraph,
    text: MutableState<String?>,
    opened: MutableState<Boolean>,
    scope: CoroutineScope,
    pending: MutableState<String?>,
    busy: MutableState<Boolean>,
    extra: MutableState<Boolean>,
) {
    val isBusy = boolState71(busy)
    val currentText = stringState77(text)
    // Callbacks are remembered per holder so PersonalSheet receives the same lambda instances
    // across recompositions.
    val onText = remember(text) { { value: String? -> setString78(text, value) } }
    val onOpen = remember(opened) { { setBoolState163(opened, true) } }
    // onConfirm captures isBusy as a plain value, so it is keyed on it too; without that key the
    // lambda would keep the flag from its first composition.
    val onConfirm = remember(isBusy, scope, graph, pending, busy) {
        { dismissOnboardingProfile(isBusy, scope, graph, pending, busy) }
    }
    PersonalSheet(graph, isBusy, currentText, onText, onOpen, onConfirm) {
        OnboardingSourcesPage(graph, opened, extra)
    }
}

/**
 * Marking onboarding as dismissed is fire-and-forget on IO, and both flags are cleared at once
 * without waiting for it. PreviewScreen calls this with save = false, showProfile and
 * showSettings, so closing the profile writes nothing and also closes the settings sheet.
 */
private fun onProfileSaved(
    save: Boolean,
    scope: CoroutineScope,
    graph: PreviewGraph,
    profile: MutableState<Boolean>,
    secondary: MutableState<Boolean>,
) {
    if (save) {
        scope.launch(Dispatchers.IO) { markOnboardingDismissed(graph) }
    }
    setBoolState29(profile, false)
    setBoolState32(secondary, false)
}

@Composable
private fun SourceSection(
    graph: PreviewGraph,
    showSource: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
) {
    // PreviewScreen passes a chosenDate holder that it refreshes with the shown day on every
    // composition, so the controls follow the day on screen.
    if (boolState13(showSource)) {
        val onHide = remember(showSource) { { setBoolState14(showSource, false) } }
        SourceControls(graph, dateState7(selectedDate), onHide)
    }
}

private fun saveDraft(
    graph: PreviewGraph,
    draftText: MutableState<String>,
    text: String,
) {
    // The holder is updated first so the sheet shows the new text right away, then the same text
    // is handed to settingsDrafts.save on the calling thread.
    setString17(draftText, text)
    graph.settingsDrafts.save(text)
}

/**
 * PreviewScreen passes showWeight as showSource, secondWeight as showProfile and the onboarding
 * flag as findingsOpen, so the three blocks are the onboarding profile, the weight sheet aimed at
 * measureTarget and a second weight sheet opened from settings; each can show independently.
 */
@Composable
private fun SheetContent(
    dayInfoContent: @Composable () -> Unit,
    graph: PreviewGraph,
    showSource: MutableState<Boolean>,
    showProfile: MutableState<Boolean>,
    findingsOpen: MutableState<Boolean>,
    selectedDate: MutableState<LocalDate>,
    measureTarget: MutableState<String?>,
) {
    if (boolState28(findingsOpen)) {
        dayInfoContent()
    }
    if (boolState19(showSource)) {
        // Each sheet's close callback clears the flag that opened it; the weight sheet also its target.
        WeightDetailSheet(graph, dateState7(selectedDate), target = stringState89(measureTarget)) {
            setBoolState20(showSource, false)
            // Resetting the target to null lets a later tap on the same measurement change the
            // effect's key from null back to that target and open the sheet again.
            setString90(measureTarget, null)
        }
    }
    if (boolState22(showProfile)) {
        WeightDetailSheet(graph, dateState7(selectedDate), false) {
            setBoolState23(showProfile, false)
        }
    }
}

/**
 * Starts the first saveEntry overload, which re-reads the day and the shown entry; the arguments
 * are reordered into its (entry, graph, original, day, view) order.
 */
private fun launchEntryAction(
    scope: CoroutineScope,
    entry: DayEntry,
    graph: PreviewGraph,
    pending: MutableState<DayEntry?>,
    stream: MutableState<LocalDate>,
    messages: MutableState<DayView?>,
) {
    scope.launch { saveEntry(entry, graph, pending, stream, messages) }
}

/**
 * SheetState.hide is a suspending animation, so it needs a coroutine even though it is started
 * from a click.
 */
private fun launchSheetHide(
    scope: CoroutineScope,
    sheet: SheetState,
) {
    scope.launch {
        sheet.hide()
    }
}

/**
 * Builds the EntryDetail callbacks for an entry; author and time edits and visibility changes
 * apply only to entries whose originalOf is null, and the checkbox callback does nothing.
 * Arguments go positionally into openAuthor and previewScreenSetVisibility, so their order decides
 * which holder receives what.
 */
@Composable
private fun ColumnScope.DayEntrySheetContent(
    graph: PreviewGraph,
    entry: DayEntry,
    searchText: MutableState<String?>,
    authorText: MutableState<String?>,
    authorStart: MutableState<String?>,
    authorEnd: MutableState<String?>,
    scope: CoroutineScope,
    pending: MutableState<LocalDate>,
    feed: MutableState<String?>,
    allowNavigation: Boolean,
    sheet: SheetState,
    selectedEntry: MutableState<DayEntry?>,
    selectedMessages: MutableState<DayView?>,
    snackbars: SnackbarHostState,
    visibleDetail: MutableState<String?>,
) {
    // Clears both the held entry and the text holder in one click.
    val onClearDetail = remember(searchText) {
        {
            setDayEntry129(selectedEntry, null)
            setString63(searchText, null)
        }
    }
    val onAuthor = remember(entry, authorText, authorStart, authorEnd) {
        {
            if (entry.originalOf == null) {
                openAuthor(authorText, authorStart, authorEnd, entry, "content")
            }
            // The explicit Unit gives the lambda the type () -> Unit whichever branch ran.
            Unit
        }
    }
    val onTime = remember(entry, authorText, authorStart, authorEnd) {
        {
            if (entry.originalOf == null) {
                openAuthor(authorText, authorStart, authorEnd, entry, "time")
            }
            Unit
        }
    }
    val onSave = remember(scope, graph, entry, pending) {
        {
            launchEntryAction(scope, entry, graph, selectedEntry, pending, selectedMessages)
        }
    }
    // The checkbox callback ignores its value here, so toggling it changes nothing.
    val onVisibility = remember {
        { _: Boolean -> }
    }
    // offerUndo is passed as false, so hiding from here shows the removal snackbar without an Undo
    // button.
    val onSetVisibility = remember(scope, graph, pending, feed, allowNavigation) {
        { setEntry: DayEntry, visible: Boolean ->
            if (setEntry.originalOf == null) {
                previewScreenSetVisibility(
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

/**
 * PreviewScreen passes selectedKey, editId, editKind, editAuthor, cardOpen, the day, the language
 * flag, the sheet state, the current view, the view holder, the message holder, the snackbar host,
 * original and pendingOriginals, in that order. Every callback below therefore works on the
 * screen's real state under these parameter names.
 */
@Composable
private fun ColumnScope.DayEntryDetailSheet(
    graph: PreviewGraph,
    entry: DayEntry,
    searchText: MutableState<String?>,
    authorText: MutableState<String?>,
    authorStart: MutableState<String?>,
    authorEnd: MutableState<String?>,
    cardOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    feed: MutableState<LocalDate>,
    allowNavigation: Boolean,
    sheet: SheetState,
    data: DayView?,
    selectedEntry: MutableState<DayView?>,
    selectedMessages: MutableState<String?>,
    snackbars: SnackbarHostState,
    visibleDetail: MutableState<DayEntry?>,
    pendingEntry: MutableState<DayEntry?>,
) {
    // searchText is selectedKey here; clearing it makes the selectedKey effect null `original`,
    // which removes the detail sheet.
    val onClearDetail = remember(searchText) { { setString66(searchText, null) } }
    val onAuthor = remember(entry, authorText, authorStart, authorEnd, cardOpen) {
        {
            // An entry with a core value opens the author editor on its content; any other entry
            // raises cardOpen, which shows the overlay editor for the open entry (the note editor
            // for kind "note").
            if (entry.core != null) {
                openAuthor(authorText, authorStart, authorEnd, entry, "content")
            } else {
                setBoolState39(cardOpen, true)
            }
        }
    }
    val onTime = remember(entry, authorText, authorStart, authorEnd) {
        { openAuthorTime(entry, authorText, authorStart, authorEnd) }
    }
    // The refresh runs in scope, so it is cancelled along with that scope; it reads the day and the
    // shown entry again.
    val onRefresh = remember(scope, graph, feed, entry) {
        { launchEntryAction(scope, entry, graph, visibleDetail, feed, selectedEntry) }
    }
    // The checkbox value becomes keep: true keeps the entry's conflicting local change, false
    // drops it; see onCardVisibilityChanged.
    val onVisibility = remember(scope, graph, entry, feed) {
        { checked: Boolean ->
            onCardVisibilityChanged(scope, graph, entry, selectedMessages, feed, selectedEntry, visibleDetail, checked)
        }
    }
    // offerUndo keeps its default here, so hiding from the detail sheet offers Undo.
    val onSetVisibility = remember(scope, graph, feed, searchText, allowNavigation) {
        { setEntry: DayEntry, visible: Boolean ->
            previewScreenSetVisibility(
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
    val onHide = remember(scope, sheet) { { launchHideSheet(scope, sheet) } }
    // A non-null pendingOriginals shows GroupOriginalsSheet for that card in PreviewScreen.
    val onPending = remember { { entry: DayEntry -> setDayEntry129(pendingEntry, entry) } }
    // The pulse list comes from the current day view; with no view yet the detail gets an empty
    // list.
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

/**
 * Opens the author editor on the entry's time instead of its content.
 */
private fun openAuthorTime(
    entry: DayEntry,
    authorText: MutableState<String?>,
    authorStart: MutableState<String?>,
    authorEnd: MutableState<String?>,
) {
    openAuthor(authorText, authorStart, authorEnd, entry, "time")
}

/**
 * Routes an entry as a card tap does: measurements go to the first two holders, others set the
 * third as the open key.
 */
private fun openEntryFromCard(
    entry: DayEntry,
    searchText: MutableState<String?>,
    authorText: MutableState<String?>,
    authorStart: MutableState<String?>,
) {
    previewScreenOpenEntry(searchText, authorText, authorStart, entry)
}

/**
 * Starts the second saveEntry overload, which writes a note through NoteOutbox; busy is raised for
 * the duration of that write.
 */
private fun launchSave(
    scope: CoroutineScope,
    graph: PreviewGraph,
    entry: DayEntry,
    busy: MutableState<Boolean>,
    draft: MutableState<String>,
    note: MutableState<String>,
    syncAfter: Boolean,
) {
    scope.launch {
        saveEntry(
            graph = graph,
            entry = entry,
            syncAfter = syncAfter,
            busy = busy,
            draft = draft,
            note = note,
        )
    }
}

/**
 * Same as launchSheetHide: animates the sheet closed from a non-suspending callback.
 */
private fun launchHideSheet(
    scope: CoroutineScope,
    sheetState: SheetState,
) {
    scope.launch {
        sheetState.hide()
    }
}

/**
 * PreviewScreen passes editId, detailError, note, original, detailBusy, status and detailLoaded,
 * so opening an entry first clears any edit in progress and the previous detail and note texts,
 * synchronously, before the read starts.
 */
private fun launchOpenEntry(
    scope: CoroutineScope,
    pending: MutableState<String?>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    current: MutableState<DayEntry?>,
    graph: PreviewGraph,
    busy: MutableState<Boolean>,
    detail: MutableState<String?>,
    loaded: MutableState<Boolean>,
    id: ByteArray,
) {
    pending.value = null
    status.value = null
    error.value = null
    val shown = current.value
    // The shown entry is reused only when it is the requested one.
    val reused = if (shown != null && uuid(shown.id) == uuid(id)) shown else null
    scope.launch {
        openEntry(
            graph = graph,
            entry = reused,
            id = id,
            busy = busy,
            detail = detail,
            current = current,
            loaded = loaded,
        )
    }
}

/**
 * PreviewScreen passes status, note and message, so a refresh clears the error line; refreshDay
 * then clears `loaded`, which restarts the day-read effect and makes its skip check fail, so the
 * day is read again.
 */
private fun launchRefresh(
    scope: CoroutineScope,
    draft: MutableState<String?>,
    note: MutableState<String?>,
    error: MutableState<String?>,
    graph: PreviewGraph,
    busy: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    draft.value = null
    note.value = null
    error.value = null
    scope.launch {
        refreshDay(
            graph = graph,
            busy = busy,
            loaded = loaded,
        )
    }
}

/**
 * Returns the current instant and updates it once per minute for as long as the caller stays
 * composed, which recomposes readers such as the timeline and the day-window effect keyed on it.
 */
@Composable
private fun rememberMinute(): Instant {
    var now by remember { mutableStateOf(Instant.now()) }
    // Updates once a minute, aligned to the next minute boundary.
    LaunchedEffect(Unit) {
        while (true) {
            now = Instant.now()
            // Example: at an epoch time of 1_700_000_012_345 ms the remainder modulo 60_000 is
            // 12_345, so the loop sleeps 47_655 ms and wakes on the next whole minute; delay is
            // cancelled when the composable leaves.
            val millisToNextMinute = 60_000L - (now.toEpochMilli() % 60_000L)
            delay(millisToNextMinute)
        }
    }
    return now
}

@Composable
private fun DayStatusLine(
    view: DayView,
    showPulse: Boolean,
) {
    // Keyed on the day and the loading flag, so the delayed flag starts false again whenever
    // either changes.
    var showLoading by remember(view.day, view.measurementsLoading) { mutableStateOf(false) }
    LaunchedEffect(view.day, view.measurementsLoading) {
        if (!view.measurementsLoading) {
            showLoading = false
            return@LaunchedEffect
        }
        // The loading text appears only after 250 ms of continuous loading, so a pulse read that
        // finishes sooner never shows it; a change of key cancels the delay.
        delay(250)
        showLoading = true
    }
    val text =
        when {
            // The error text wins over the loading text, and both need showPulse; with neither,
            // the elvis returns and nothing is drawn.
            showPulse && view.measurementsError -> {
                tr(
                    "Не удалось прочитать пульс; записи дня доступны.",
                    "Pulse could not be read; the day's entries are available.",
                )
            }
            showPulse && view.measurementsLoading && showLoading -> {
                tr("Пульс загружается…", "Loading pulse…")
            }
            else -> null
        } ?: return
    Text(
        text = text,
        modifier =
            Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 4.dp)
                .testTag("day-status-line"),
        style = MaterialTheme.typography.labelSmall,
        color =
            if (view.measurementsError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
    )
}

@Composable
private fun SyncSheet(
    graph: PreviewGraph,
    date: LocalDate,
    diary: String,
    view: DayView,
    onDevices: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The language flag is read once here and passed down for the status text.
    val english = english()
    // Starts as null and becomes the result of computerLinked once the IO read finishes; the sheet
    // is drawn straight away without waiting for it.
    val linked =
        produceState<Boolean?>(null) {
            value = withContext(Dispatchers.IO) { computerLinked(graph) }
        }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        syncSheetContent(date, diary, english, view, onDevices, graph, linked)
    }
}

// Content of the Markdown sync bottom sheet.
@Composable
private fun ColumnScope.syncSheetContent(
    date: LocalDate,
    gdriveState: String,
    english: Boolean,
    view: DayView?,
    onOpenDevices: () -> Unit,
    graph: PreviewGraph,
    accountLinked: State<Boolean?>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
                .testTag("sync-sheet"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Markdown · $date", style = MaterialTheme.typography.titleLarge)
        Text(
            tr(
                "Файл обновляется в течение дня. Поздние записи и правки тоже попадут на компьютер.",
                "The file is updated during the day. Late entries and edits reach the computer too.",
            ),
        )
        // Only a definite false shows the connect hint; null (still reading) and true both hide
        // it.
        if (syncSheetStatus(accountLinked) == false) {
            Text(
                tr(
                    "Подключите аккаунт и компьютер, чтобы сохранять дневник в выбранную папку.",
                    "Connect an account and a computer to save the diary into a chosen folder.",
                ),
            )
        }
        // gdriveState is the raw sync status string; localizedStatus turns it into the shown text.
        val status = localizedStatus(gdriveState, english)
        Text(status, Modifier.testTag("sync-status"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The offline-readiness line needs a day view; the caller shows the sheet only when one
        // exists.
        if (view != null) {
            val ready =
                if (view.filesReady) {
                    tr(
                        "Данные и фотографии этого дня доступны офлайн.",
                        "This day's data and photos are available offline.",
                    )
                } else {
                    tr(
                        "Восстановление или фотографии ещё не завершены.",
                        "Restore or photos are not complete yet.",
                    )
                }
            Text(
                ready,
                color =
                    if (view.filesReady) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
            )
        }
        TextButton(onClick = onOpenDevices, modifier = Modifier.testTag("sync-devices")) {
            Text(tr("Устройства", "Devices"))
        }
        // Pokes the sync queue directly; the sheet stays open and the status text follows
        // graph.status in the caller.
        Button(onClick = { graph.enqueue() }, modifier = Modifier.fillMaxWidth().testTag("sync-now")) {
            Text(tr("Синхронизировать сейчас", "Sync now"))
        }
        Text(
            tr(
                "Файл формирует сервер из вашего дневника, а сохраняет программа RalreVel на компьютере: в ней выберите папку для Markdown, там же видно состояние файла. Ручные правки файла не импортируются.",
                "The server makes the file from your diary and RalreVel on the computer saves it: choose the Markdown folder there, the state of the file is shown there too. Manual edits of the file are not imported.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shown instead of the exception text when the day read fails with DayWindowReadFailure; the
 * header row then offers the day boundary editor when no view exists.
 */
fun windowReadError(): String =
    "Не удалось определить границы дня. Сохранённые данные и черновик не изменены. Откройте редактор границ для исправления."

/**
 * More one-value accessors with the same behaviour as those above: readers return the holder's
 * value, setters replace it.
 */
private fun readString2(state: State<String>): String = state.value

private fun setLocalDate5(state: MutableState<LocalDate>, date: LocalDate) { state.value = date }

private fun setLocalDate8(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }

private fun setDayView11(state: MutableState<DayView?>, view: DayView?) { state.value = view }

private fun setString17(state: MutableState<String>, value: String) { state.value = value }

private fun setString26(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString63(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString66(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString78(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString87(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString90(state: MutableState<String?>, value: String?) { state.value = value }

private fun setInt102(state: MutableIntState, value: Int) { state.intValue = value }

private fun setInt105(state: MutableIntState, value: Int) { state.intValue = value }

private fun setString111(state: MutableState<String>, value: String) { state.value = value }

private fun setString114(state: MutableState<String>, value: String) { state.value = value }

private fun setLong117(state: MutableLongState, value: Long) { state.longValue = value }

private fun setString120(state: MutableState<String>, value: String) { state.value = value }

private fun setString123(state: MutableState<String>, value: String) { state.value = value }

private fun setEntriesPair126(
    state: MutableState<Pair<String, List<DayEntry>>?>,
    value: Pair<String, List<DayEntry>>?,
) { state.value = value }

private fun setDayEntry129(state: MutableState<DayEntry?>, value: DayEntry?) { state.value = value }

private fun setDayEntry132(state: MutableState<DayEntry?>, value: DayEntry?) { state.value = value }

private fun setString135(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString142(state: MutableState<String>, value: String) { state.value = value }

private fun readLong143(state: State<Long>): Long = state.value

private fun readBoolean145(state: State<Boolean?>): Boolean? = state.value

private fun setString151(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString154(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString157(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString160(state: MutableState<String>, value: String) { state.value = value }

private fun readBoolean165(state: State<Boolean>): Boolean = state.value

private fun setString171(state: MutableState<String?>, value: String?) { state.value = value }

private fun setString174(state: MutableState<String>, value: String) { state.value = value }

private fun setInt178(state: MutableIntState, value: Int) { state.intValue = value }

private fun setInt184(state: MutableIntState, value: Int) { state.intValue = value }

private fun setString187(state: MutableState<String>, value: String) { state.value = value }

private fun setString190(state: MutableState<String>, value: String) { state.value = value }

private fun setString196(state: MutableState<String?>, value: String?) { state.value = value }

private fun readLong199(state: State<Long>): Long = state.value

private fun setSet205(state: MutableState<Set<LocalDate>>, value: Set<LocalDate>) { state.value = value }

private fun setInt214(state: MutableIntState, value: Int) { state.intValue = value }

private fun readEntries257(state: State<List<DayEntry>?>): List<DayEntry>? = state.value

private fun setInstant2(state: MutableState<Instant?>, value: Instant?) { state.value = value }

private fun syncSheetStatus(state: State<Boolean?>): Boolean? = state.value

/** Throws [t] without a checked-exception declaration, cast to [T]. */
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T

/**
 * Root screen: the day feed (header, status line, timeline) and the tabs Goals, Chat and Stories,
 * with the sheets the feed opens. [start] is the store's change value MainActivity saw before its
 * reads; [followToday] lets the shown day move on with the current day window.
 */
@Composable
internal fun PreviewScreen(
    graph: PreviewGraph,
    initialDay: LocalDate,
    initialView: DayView?,
    start: Long,
    followToday: Boolean,
    startupError: String?,
    account: Triple<String, Boolean, Long>?,
    reads: StartupReads,
    currentDay: LocalDate,
) {
    // The scope belongs to this composition, so every coroutine the helpers launch with it is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val english = english()
    val preferences = LocalPreviewPreferences.current
    val snackbar = remember { SnackbarHostState() }
    val navigation = remember(graph) { ReviewNavigation(graph.context) }
    // `day` is the day on screen, `today` the current day window; they differ once the user picks
    // another day or the window moves on.
    val day = remember { mutableStateOf(initialDay) }
    val today = remember { mutableStateOf(currentDay) }
    val view = remember { mutableStateOf(initialView) }
    val message = remember { mutableStateOf(startupError) }
    val status = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // True when a startup view was given, so together with readAt = start the day-read effect can
    // skip its first read. Example: start 41 and a change counter still at 41 on the first run
    // means the startup view is kept.
    val loaded = remember { mutableStateOf(initialView != null) }
    // The store's change value the shown view was read at.
    val readAt = remember { mutableLongStateOf(start) }
    // The uuid string of the entry whose detail is open; null means no detail.
    val selectedKey = remember { mutableStateOf<String?>(null) }
    val original = remember { mutableStateOf<DayEntry?>(null) }
    // A copy group's card whose originals sheet is open.
    val pendingOriginals = remember { mutableStateOf<DayEntry?>(null) }
    val detailBusy = remember { mutableStateOf(false) }
    val detailError = remember { mutableStateOf<String?>(null) }
    val detailLoaded = remember { mutableStateOf(false) }
    val measureTarget = remember { mutableStateOf<String?>(null) }
    val measureKind = remember { mutableStateOf<String?>(null) }
    // editId matches the open entry's uuid while the author or time editor is open; editAuthor
    // says which part is edited.
    val editId = remember { mutableStateOf<String?>(null) }
    val editKind = remember { mutableStateOf<String?>(null) }
    val editAuthor = remember { mutableStateOf<String?>(null) }
    // Title and entries of a timeline group whose list sheet is open.
    val group = remember { mutableStateOf<Pair<String, List<DayEntry>>?>(null) }
    // The entry whose quick actions are shown after a long press.
    val quick = remember { mutableStateOf<DayEntry?>(null) }
    val showChooser = remember { mutableStateOf(false) }
    val showSource = remember { mutableStateOf(false) }
    val showWeight = remember { mutableStateOf(false) }
    val showProfile = remember { mutableStateOf(false) }
    val secondWeight = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showBoundary = remember { mutableStateOf(false) }
    val showArchive = remember { mutableStateOf(false) }
    val showSync = remember { mutableStateOf(false) }
    // A page opened over the day from its sheets: "computers", "account" or "history".
    val page = remember { mutableStateOf<String?>(null) }
    val showAdd = remember { mutableStateOf(false) }
    val showQualityCheck = remember { mutableStateOf(false) }
    // The review screen starts open when the review navigation already holds a day.
    val showReview = remember { mutableStateOf(navigation.day() != null) }
    val cardOpen = remember { mutableStateOf(false) }
    val onboarding = remember { mutableStateOf(false) }
    val onboardingSources = remember { mutableStateOf(false) }
    val profileDraft = remember { mutableStateOf<String?>(null) }
    // Seeded from the cached settings draft, or empty; an empty draft reaches SettingsSheet as
    // null.
    val settingsDraft = remember { mutableStateOf(graph.settingsDrafts.peekCached().orEmpty()) }
    val addAt = remember { mutableStateOf<Instant?>(null) }
    val chosenDate = remember { mutableStateOf(initialDay) }
    // tab, chatAllDays and chatDraft use rememberSaveable, so they survive recreation of the
    // activity while the other holders start over.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val jumpToNow = remember { mutableIntStateOf(0) }
    val chatAllDays = rememberSaveable { mutableStateOf(false) }
    val chatDraft = rememberSaveable { mutableStateOf("") }
    val storyPeriod = remember { mutableStateOf<Pair<String, LocalDate>?>(null) }
    // One sheet state shared by the detail sheet and its hide callbacks, so onHide closes that
    // sheet.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The store's change counter; it keys the day-read effect and the collection check below.
    val changes = graph.store.changes.collectAsState()
    val syncStatus by graph.status.collectAsState()
    val linked = produceState<Boolean?>(null) { value = withContext(Dispatchers.IO) { computerLinked(graph) } }
    val now = rememberMinute()
    // Read again on IO whenever the change counter moves; it starts true, so the "connect sources"
    // button stays hidden until a read says false.
    val collectionAllowed = produceState(true, readLong143(changes)) { value = withContext(Dispatchers.IO) { graph.collectionAllowed } }
    val storyOpen = remember { mutableStateOf<String?>(null) }
    val chosen = remember { mutableStateOf<Pair<String, AuthorTime>?>(null) }
    // The startup pulse and totals reads apply only to a startup view, so without one these are
    // done from the start.
    val pulseRead = remember { mutableStateOf(initialView == null) }
    val totalsRead = remember { mutableStateOf(initialView == null) }
    // Readiness flags for the first frame: the day counts once a view or an error message exists,
    // pulse and totals once the startup reads have run.
    FirstFrameReady {
        it.day = dayViewState10(view) != null || stringState170(message) != null
        it.pulse = boolState47(pulseRead)
        it.totals = boolState50(totalsRead)
        it.account = true
    }

    // The startup view is kept for its day; its pulse comes from the startup read once.
    LaunchedEffect(Unit) {
        // Nothing to do without a startup view; the pulse and totals flags then started as true.
        val first = dayViewState10(view) ?: return@LaunchedEffect
        // The pulse is applied only if the view still shows the startup day, since the user may
        // already have moved to another day.
        reads.pulse(first.day, start)?.let { (_, pulse) ->
            if (dayViewState10(view)?.day == first.day) setDayView11(view, first.copy(pulse = pulse, measurementsLoading = false))
        }
        setBoolState48(pulseRead, true)
        // The totals result is not used here; only the flag records that the read happened.
        reads.totals(first.day, start)
        setBoolState51(totalsRead, true)
    }
    // The shown day follows the current day window while it was not chosen by hand.
    LaunchedEffect(now) {
        // Any failure to work out the current window yields null and the check waits for the next
        // minute.
        val current = withContext(Dispatchers.IO) { runCatching { DayWindows(graph.store).current(Instant.now()) }.getOrNull() }
            ?: return@LaunchedEffect
        if (current != dateState7(today)) {
            // Example: with followToday on and the screen showing D while today is D, a window
            // change to D+1 moves the screen to D+1; had the user picked D-2 by hand, only `today`
            // moves.
            if (followToday && dateState4(day) == dateState7(today)) setLocalDate5(day, current)
            today.value = current
        }
    }
    // A new day, a store change or a refresh reads the day again.
    LaunchedEffect(dateState4(day), readLong143(changes), boolState71(loaded)) {
        val shown = dayViewState10(view)
        val stamp = readLong143(changes)
        // Skips the read when the shown view is already for this day, loaded is set and was read
        // at the current change value; clearing loaded or any store change fails this check.
        if (shown != null && shown.day == dateState4(day) && boolState71(loaded) && longState116(readAt) == stamp) return@LaunchedEffect
        try {
            val fresh = graph.day(dateState4(day))
            // The stamp was taken before the read; a store change during the read restarts this
            // effect and cancels graph.day, so readAt never records a value newer than the data
            // read.
            setLong117(readAt, stamp)
            // A result for another day is dropped, though the stamp and loaded are still recorded.
            if (fresh.day == dateState4(day)) setDayView11(view, fresh)
            setBoolState72(loaded, true)
            // The startup error is cleared once the day reads, but a newer message set since then
            // is kept.
            if (stringState170(message) == startupError) setString171(message, null)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // A failed read still sets loaded so the effect does not spin; the message becomes the
            // boundary text or the action error.
            setString171(message, if (error is DayWindowReadFailure) windowReadError() else actionError(error.message ?: error.javaClass.simpleName, english))
            setBoolState72(loaded, true)
        }
    }
    LaunchedEffect(Unit) {
        // Any failure of the cold-start offer counts as false, so onboarding is not shown.
        setBoolState45(onboarding, runCatching { withContext(Dispatchers.IO) { ColdStartOffer(graph)(scope) } }.getOrDefault(false))
    }
    // Opening an entry reads it fresh (a copy group's card excepted); measurements go to their own sheet instead.
    LaunchedEffect(stringState25(selectedKey)) {
        // The setter returns Unit, which is the effect's return value; with no key the detail
        // entry is dropped.
        val key = stringState25(selectedKey) ?: return@LaunchedEffect setDayEntry132(original, null)
        // The string key is turned back into byte id form for the read; see launchOpenEntry for
        // which holders are cleared first.
        launchOpenEntry(scope, editId, detailError, note, original, graph, detailBusy, status, detailLoaded, uuid(key))
    }
    LaunchedEffect(stringState89(measureTarget)) {
        // Opening only; SheetContent clears measureTarget and the flag on close.
        if (stringState89(measureTarget) != null) setBoolState20(showWeight, true)
    }

    // Built once per graph; the lambdas capture holders, not values, so they stay correct across
    // recompositions.
    val menu = remember(graph) {
        DayMenuActions(
            onBoundary = { setBoolState23(showBoundary, true) },
            onRefresh = { launchRefresh(scope, status, note, message, graph, busy, loaded) },
            onArchive = { setBoolState32(showArchive, true) },
            onSettings = { setBoolState14(showSettings, true) },
        )
    }
    // The day string is passed only while the review is open; the callback receives a day, shows
    // it, records it in the navigation and opens the review at its analysis.
    rememberReviewFeed(graph, dateState4(day), dateState4(day).toString().takeIf { boolState38(showReview) }, snackbar) {
        choose(showChooser, day, selectedKey, it); openDayQualityCheck(navigation, day, showQualityCheck); setBoolState39(showReview, true)
    }
    // A card grouping more than one original goes straight into `original`, so its sheet opens at
    // once and launchOpenEntry then reuses it; every entry is then routed to a measurement sheet
    // or an open detail.
    val onOpen = remember { { entry: DayEntry -> if (entry.originals.size > 1) setDayEntry132(original, entry); previewScreenOpenEntry(measureTarget, measureKind, selectedKey, entry) } }
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar {
                // Only the Day tab has an icon; the others show the first letter of their label.
                listOf(tr("День", "Day"), tr("Цели", "Goals"), tr("Чат", "Chat"), tr("Истории", "Stories")).forEachIndexed { index, label ->
                    NavigationBarItem(
                        selected = intState101(tab) == index,
                        onClick = { setInt102(tab, index) },
                        icon = {
                            if (index == 0) Icon(painterResource(R.drawable.ic_tab_feed), null, Modifier.size(24.dp))
                            else Text(label.take(1))
                        },
                        label = { Text(label) },
                        modifier = Modifier.testTag("tab-$index"),
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when (intState101(tab)) {
                0 -> {
                    // The calendar's plans of the day on screen are read while it is shown.
                    CalendarOnDay(graph, dateState4(day), preferences.calendarKey)
                    DayHeader(
                        day = dateState4(day),
                        today = dateState7(today),
                        busy = boolState13(busy),
                        onDay = { choose(showChooser, day, selectedKey, it) },
                        onChooseDate = { setBoolState181(showChooser, true) },
                        onNow = {
                            if (dateState4(day) != dateState7(today)) choose(showChooser, day, selectedKey, dateState7(today))
                            setInt105(jumpToNow, intState104(jumpToNow) + 1)
                        },
                        onAdd = { setInstant2(addAt, null); setBoolState29(showAdd, true) },
                        menu = menu,
                    )
                    // The error row; the repair button appears only when there is no day view at
                    // all.
                    stringState170(message)?.let { text ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(text, Modifier.weight(1f).testTag("day-error"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            if (dayViewState10(view) == null) {
                                TextButton(onClick = { setBoolState23(showBoundary, true) }, content = ComposableSingletons.DayScreenLabels.repairDayWindow)
                            }
                        }
                    }
                    // Only a definite false from the collection check offers to connect sources.
                    if (readBoolean165(collectionAllowed) == false) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { setBoolState14(showSource, true) }, content = ComposableSingletons.DayScreenLabels.connectSources)
                        }
                    }
                    TextButton(
                        onClick = { setBoolState36(showSync, true) },
                        modifier = Modifier.padding(horizontal = 8.dp).testTag("sync-status-line"),
                    ) {
                        // The sync status line opens SyncSheet, which needs a day view to be
                        // drawn.
                        Text(localizedStatus(syncStatus, english), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                    }
                    val shown = dayViewState10(view)
                    if (shown != null) {
                        // The status line and timeline need a view; until the first read there is
                        // only the header.
                        DayStatusLine(shown, preferences.showPulse)
                        DayTimeline(
                            view = shown,
                            showPulse = preferences.showPulse,
                            now = now,
                            jumpToNow = intState104(jumpToNow),
                            bottomPadding = 24.dp,
                            onOpen = onOpen,
                            onGroup = { title, entries -> setEntriesPair126(group, title to entries) },
                            onLongPress = { setDayEntry129(quick, it) },
                            onAddAt = { setInstant2(addAt, it); setBoolState29(showAdd, true) },
                            computerLinked = readBoolean145(linked),
                        )
                    }
                }
                // Both callbacks first store what the target tab needs, then switch to it.
                1 -> GoalsContent(graph, dateState7(today), Modifier.fillMaxSize(), bottomPadding = 24.dp, onOpenChatWithDraft = { chatDraft.value = it; setInt102(tab, 2) },
                    onOpenStoriesPeriod = { period, start -> storyPeriod.value = period to start; setInt102(tab, 3) })
                2 -> ChatTab(
                    graph,
                    dateState4(day),
                    chatAllDays.value,
                    { chatAllDays.value = it },
                    false,
                    { page.value = "memory" },
                    Modifier.fillMaxSize(),
                    chatDraft.value,
                    { chatDraft.value = it },
                )
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // With no period chosen from Goals, stories are generated for "WEEK" with no
                    // start date.
                    StoryGenerationCard(graph, english, storyPeriod.value?.first ?: "WEEK", storyPeriod.value?.second, onOpen = { setString196(storyOpen, it) })
                    TextButton(onClick = { openDayQualityCheck(navigation, day, showQualityCheck); setBoolState39(showReview, true) }) {
                        Text(tr("Итог дня", "Day review"))
                    }
                }
            }
        }
    }

    // The story viewer stays open while storyOpen holds an id; its next callback swaps the id in
    // place.
    storyOpen.value?.let { StoryViewer(graph, it, { setString196(storyOpen, null) }, { next -> setString196(storyOpen, next) }) }
    if (boolState180(showChooser)) {
        // The picker works in UTC milliseconds, so the day is turned into UTC midnight and back in
        // UTC; this keeps the same calendar date in any device zone, for example, with a device at
        // UTC-5, the shown date stays the same.
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = dateState4(day).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { setBoolState181(showChooser, false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        picker.selectedDateMillis?.let {
                            // With no date selected, confirming just closes the dialog.
                            choose(showChooser, day, selectedKey, Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).toLocalDate())
                        } ?: setBoolState181(showChooser, false)
                    },
                    modifier = Modifier.testTag("date-select"),
                    content = ComposableSingletons.DayScreenLabels.select,
                )
            },
            dismissButton = {
                TextButton(onClick = { setBoolState181(showChooser, false) }, content = ComposableSingletons.DayScreenLabels.cancel)
            },
        ) { DatePicker(picker) }
    }
    pairState125(group)?.let { (title, entries) ->
        ModalBottomSheet(onDismissRequest = { setEntriesPair126(group, null) }) {
            Text(title, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
            // Row content is built once per entries list and reused while the sheet stays open.
            val rows = remember(entries) {
                EntryItemContent(entries, { setDayEntry129(quick, it) }, { setEntriesPair126(group, null) }, onOpen)
            }
            LazyColumn(Modifier.fillMaxWidth().testTag("group-sheet")) {
                // An empty group shows a single placeholder row.
                if (entries.isEmpty()) item(content = ComposableSingletons.DayScreenLabels.noEntries)
                items(entries.size) { index -> rows.Item(this, index) }
            }
            TextButton(onClick = { setEntriesPair126(group, null) }, content = ComposableSingletons.DayScreenLabels.close)
        }
    }
    // Hiding from quick actions uses the screen's holders and offers Undo.
    entryState128(quick)?.let { entry ->
        EntryQuickActions(
            entry,
            { setDayEntry129(quick, null) },
            { onOpen(entry) },
            { target, hidden ->
                previewScreenSetVisibility(scope, graph, snackbar, english, day, view, original, selectedKey, message, target, hidden)
            },
        )
    }
    // Dismissing the detail sheet clears selectedKey; the selectedKey effect then nulls
    // `original`, which removes this block.
    entryState131(original)?.let { entry ->
        ModalBottomSheet(onDismissRequest = { setString26(selectedKey, null) }, sheetState = sheet) {
            DayEntryDetailSheet(
                graph, entry, selectedKey, editId, editKind, editAuthor, cardOpen, scope, day, english, sheet,
                dayViewState10(view), view, message, snackbar, original, pendingOriginals,
            )
        }
    }
    // ✎ and the time pill of the open entry: the note editor, or the author editor of a source's entry.
    entryState131(original)?.takeIf { boolState38(cardOpen) || stringState153(editId) == uuid(it.id) }?.let { entry ->
        val close = { setBoolState39(cardOpen, false); setString154(editId, null) }
        // After a save the overlay closes, the fresh view is applied only if it is for the shown
        // day, and the open entry is read again in the background.
        val saved = { fresh: DayView ->
            close()
            if (fresh.day == dateState4(day)) setDayView11(view, fresh)
            scope.launch { reread(graph, entry)?.let { setDayEntry132(original, it) } }
            Unit
        }
        // Notes open the note editor; other kinds need timing for the author editor, and without
        // timing nothing is shown.
        if (entry.kind == "note") {
            NoteEditor(graph, entry, uuid(entry.id), dateState4(day), null, close, { setString171(message, it) }) { fresh, _ -> saved(fresh) }
        } else entry.timing?.let { t ->
            AuthorEditorScreen(graph, entry.kind, AuthorTime(t.start, t.end, t.zone, null, null), uuid(entry.id), stringState153(editAuthor) ?: "content", close, saved)
        }
    }
    if (boolState28(showAdd)) {
        AuthorAddMenu(
            dateState4(day),
            { setBoolState29(showAdd, false) },
            addAt.value?.let { AuthorTime(it, null, ZoneId.systemDefault().id, ZoneId.systemDefault().rules.getOffset(it).totalSeconds, null) },
        ) { kind, time ->
            setBoolState29(showAdd, false)
            // The chosen kind picks one of the editors below: "note", an activity kind or a
            // measurement.
            chosen.value = kind to time
        }
    }
    chosen.value?.takeIf { it.first == "note" }?.let { (_, time) ->
        NoteEditor(
            graph,
            null,
            null,
            dateState4(day),
            time,
            { chosen.value = null },
            { setString171(message, it) },
        ) { fresh, _ ->
            chosen.value = null
            // A new note refreshes the feed only when the result is for the day on screen.
            if (fresh.day == dateState4(day)) setDayView11(view, fresh)
        }
    }
    // Activity kinds open the author editor with the chosen time; the result is applied only for
    // the shown day.
    chosen.value?.takeIf { it.first in setOf("sleep", "exercise", "run", "meal") }?.let { (kind, time) ->
        AuthorEditorScreen(graph, kind, time, onClose = { chosen.value = null }) { fresh ->
            if (fresh.day == dateState4(day)) setDayView11(view, fresh)
        }
    }
    // Weight and hydration open the measurement sheet with no existing entry.
    chosen.value?.takeIf { it.first == "WEIGHT" || it.first == "HYDRATION" }?.let { (kind, time) ->
        MeasurementSheet(graph, null, kind, time, onDismiss = { chosen.value = null })
    }
    // The profile opened from settings: it never marks onboarding as dismissed, and its close also
    // closes settings.
    if (boolState41(showProfile)) {
        PersonalSheet(
            graph,
            false,
            stringState77(profileDraft),
            { setString78(profileDraft, it) },
            { setBoolState14(showSource, true) },
            { onProfileSaved(false, scope, graph, showProfile, showSettings) },
        )
    }
    // chosenDate is overwritten with the shown day on every composition, so the source and weight
    // sheets follow the day on screen.
    SourceSection(graph, showSource, chosenDate.also { it.value = dateState4(day) })
    // The onboarding profile is drawn through SheetContent's first slot, next to the two weight
    // sheets keyed on showWeight and secondWeight.
    SheetContent({ OnboardingProfileSheet(graph, profileDraft, onboardingSources, scope, note, onboarding, showSource) }, graph, showWeight, secondWeight, onboarding, chosenDate, measureTarget)
    if (boolState19(showSettings)) {
        SettingsSheet(
            graph,
            stringState150(settingsDraft).takeIf { it.isNotEmpty() },
            { saveDraft(graph, settingsDraft, it) },
            { setBoolState14(showSource, true) },
            { setBoolState20(showSettings, false) },
            hub = SettingsHub(onProfile = { setBoolState42(showProfile, true) }, onWeight = { setBoolState57(secondWeight, true) }, onEntry = onOpen),
        )
    }
    if (boolState22(showBoundary)) {
        // Closing the boundary editor clears loaded, so the day is read again with the new
        // boundaries.
        DayWindowEditor(graph, dateState4(day)) { setBoolState23(showBoundary, false); setBoolState72(loaded, false) }
    }
    if (boolState31(showArchive)) {
        // Originals of the day; its history callback opens the settings history page.
        OriginalsScreen(graph, dateState4(day), onOpen, { page.value = "history" }, { setBoolState32(showArchive, false) })
    }
    if (boolState35(showSync)) {
        // The sync sheet needs a day view; without one the flag stays raised but nothing is drawn.
        dayViewState10(view)?.let { shown ->
            SyncSheet(graph, dateState4(day), syncStatus, shown, { setBoolState36(showSync, false); page.value = "computers" }) { setBoolState36(showSync, false) }
        }
    }
    // At most one full page is drawn, chosen by the string in `page`; each one closes by setting
    // it back to null.
    when (page.value) {
        "computers" -> ComputersScreen(graph, { page.value = "account" }) { page.value = null }
        "account" -> AccountScreen(graph) { page.value = null }
        "history" -> SettingsHistory(graph) { page.value = null }
        "memory" -> MemoryScreen(graph) { page.value = null }
    }
    // Opened from the detail sheet's pending callback; tapping an original routes it like a card
    // tap.
    entryState131(pendingOriginals)?.let { card -> GroupOriginalsSheet(graph, card, onOpen) { pendingOriginals.value = null } }
    if (boolState38(showReview)) {
        // Closing the review clears the navigation and both the review and the quality-check
        // flags.
        ReviewScreen(
            graph,
            dateState4(day),
            { navigation.close(); setBoolState39(showReview, false); setBoolState36(showQualityCheck, false) },
            openAtAnalysis = boolState35(showQualityCheck),
        )
    }
}

/** Collects from the sources now, pokes the sync queue and has the day read again. */
private suspend fun refreshDay(graph: PreviewGraph, busy: MutableState<Boolean>, loaded: MutableState<Boolean>) {
    // busy drives the header's busy indicator while collection and sync are requested.
    setBoolState14(busy, true)
    try {
        graph.collectors.foreground.request()
        graph.enqueue()
    } finally {
        // Clearing loaded in finally makes the day-read effect read again even if the request
        // throws; the exception still reaches the coroutine after busy is lowered.
        setBoolState72(loaded, false)
        setBoolState14(busy, false)
    }
}

/** Reads the entry [id] fresh into [current]; [entry] stands in when the read fails. */
private suspend fun openEntry(
    graph: PreviewGraph,
    entry: DayEntry?,
    id: ByteArray,
    busy: MutableState<Boolean>,
    detail: MutableState<String?>,
    current: MutableState<DayEntry?>,
    loaded: MutableState<Boolean>,
) {
    busy.value = true
    try {
        // Only a copy group's card (more than one original) is kept as given; any other entry is
        // read from the store on IO.
        current.value = entry?.takeIf { it.originals.size > 1 } ?: withContext(Dispatchers.IO) { graph.reader.stored(id) }
        loaded.value = true
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        // On failure the passed entry, which may be null, stays shown and the error text goes into
        // detail.
        current.value = entry
        detail.value = error.message ?: error.javaClass.simpleName
    } finally {
        busy.value = false
    }
}

/** After an entry changed: reads the day again and the shown entry with it. */
private suspend fun saveEntry(
    entry: DayEntry,
    graph: PreviewGraph,
    original: MutableState<DayEntry?>,
    day: MutableState<LocalDate>,
    view: MutableState<DayView?>,
) {
    // A failed day read is ignored so that the entry re-read below still runs; cancellation is
    // rethrown.
    runCatching { setDayView11(view, graph.day(dateState4(day))) }.onFailure { if (it is CancellationException) throw it }
    // Returns when no entry is open; otherwise re-reads only if the open entry is the one that
    // changed.
    if (uuid(entryState131(original)?.id ?: return) == uuid(entry.id)) reread(graph, entry)?.let { setDayEntry132(original, it) }
}

/** Saves [note] as the text and [draft] as the title of the note [entry]; [syncAfter] pokes the queue. */
private suspend fun saveEntry(
    graph: PreviewGraph,
    entry: DayEntry,
    syncAfter: Boolean,
    busy: MutableState<Boolean>,
    draft: MutableState<String>,
    note: MutableState<String>,
) {
    busy.value = true
    try {
        // The note's date comes from its start instant in its own zone; with no timing it falls
        // back to today in the device zone.
        val date = entry.timing?.let { it.start.atZone(java.time.ZoneId.of(it.zone)).toLocalDate() } ?: LocalDate.now()
        withContext(Dispatchers.IO) {
            // The write runs on IO with the current instant as its time.
            NoteOutbox(graph.store).saveAt(entry.id, date, draft.value, note.value, null, Instant.now(), NoteEnd.Edit.Untouched)
        }
        // The queue is poked only when asked and only after the write returned without throwing.
        if (syncAfter) graph.enqueue()
    } finally {
        busy.value = false
    }
}

/** Keeps or drops the conflicting local change of [entry], then reads the day and the shown entry again. */
private fun onCardVisibilityChanged(
    scope: CoroutineScope,
    graph: PreviewGraph,
    entry: DayEntry,
    message: MutableState<String?>,
    day: MutableState<LocalDate>,
    view: MutableState<DayView?>,
    shown: MutableState<DayEntry?>,
    keep: Boolean,
) {
    // Resolution, day read and entry re-read share one runCatching, so a failed resolve skips both
    // reads and its message is shown instead.
    scope.launch {
        runCatching {
            graph.resolve(entry, keep)
            setDayView11(view, graph.day(dateState4(day)))
            reread(graph, entry)?.let { setDayEntry132(shown, it) }
        }.onFailure {
            if (it is CancellationException) throw it
            setString171(message, it.message ?: it.javaClass.simpleName)
        }
    }
}

/** Closes the onboarding profile: it is not offered again. */
private fun dismissOnboardingProfile(
    onboarding: Boolean,
    scope: CoroutineScope,
    graph: PreviewGraph,
    pending: MutableState<String?>,
    open: MutableState<Boolean>,
) {
    // Only writes the dismissal when the flag passed in is set; the pending text and the flag
    // holder are cleared either way, which closes the onboarding profile sheet.
    if (onboarding) scope.launch(Dispatchers.IO) { markOnboardingDismissed(graph) }
    setString135(pending, null)
    setBoolState72(open, false)
}

/** The sources page over the onboarding profile, while it is open. */
@Composable
private fun OnboardingSourcesPage(graph: PreviewGraph, opened: MutableState<Boolean>, extra: MutableState<Boolean>) {
    // The sources page uses today's date in the device zone, not the shown day; closing it also
    // lowers the extra flag, which PreviewScreen passes as showSource.
    if (boolState162(opened)) {
        SourceControls(graph, LocalDate.now()) {
            setBoolState163(opened, false)
            setBoolState168(extra, false)
        }
    }
}
