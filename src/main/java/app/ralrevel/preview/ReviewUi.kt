/*
 * Shows a full-screen dialog for one day's review: it loads the saved review, lets the user pick a
 * mood and edit a draft, saves it or sends it for analysis, and shows the analysis, linked memory
 * notes and, after a failed save, the stored version beside the local draft. ReviewScreen creates
 * every state holder and passes them to ReviewScreenContent, whose cards call editField, save,
 * analyze and leaveScreen, which write those same holders so the UI recomposes from them. Each
 * edit is recorded in a ReviewDraftWriter and flushed after a short debounce, on lifecycle stop,
 * and before the dialog closes or the screen is left. A shared busy flag makes those helpers
 * ignore a second request while one is still running.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each pair maps a stored mood code to the label shown for it; the comparison rows look up a
 * snapshot's "mood" value here, and a value with no match, such as null, is shown as "не выбрано"
 * (not chosen).
 */
val reviewMoods: List<Pair<String, String>> =
    listOf(
        "GREAT" to "Супер",
        "GOOD" to "Хорошо",
        "OKAY" to "Норм",
        "LOW" to "Так себе",
        "BAD" to "Плохо",
        "AWFUL" to "Ужасно",
    )

/**
 * Hosts the review of one day in a full-screen Dialog. Most remembered state is keyed on the day,
 * so it resets when another day is passed in. saveReview and analyzeReview default to the graph's
 * review store and assistant, and callers may replace them. openAtAnalysis seeds a saveable flag
 * that scrolls to the analysis once after both the review and its analysis have loaded.
 */
@Composable
fun ReviewScreen(
    g: PreviewGraph,
    day: LocalDate,
    onDismiss: () -> Unit,
    saveReview: (ReviewEditor, JSONObject, Boolean) -> Unit = { e, b, clearAnalysis ->
        g.reviews.save(e, b, clearAnalysis)
    },
    analyzeReview: (ReviewEditor, JSONObject) -> Unit = { e, b ->
        g.assistant.submitReview(e, b)
    },
    onChat: (() -> Unit)? = null,
    openAtAnalysis: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // LocalDate.toString gives the ISO form yyyy-MM-dd, and that string is the key used for the
    // review store, the draft store and the per-day remember calls below.
    val key = day.toString()
    val visits = remember(g) { ReviewVisits(g.reviews) }
    // Marks the day as open in g.openReviewDays while this composable is in the composition. When
    // the key changes, onDispose removes the old day before the new one is added.
    DisposableEffect(g, key) {
        g.openReviewDays.add(key)
        onDispose { g.openReviewDays.remove(key) }
    }
    // The holders are kept as MutableState objects, not only as delegated vars, because
    // ReviewScreenContent and the top-level helpers read and write the same objects directly.
    val savedState = remember(key) { mutableStateOf<ReviewEditor?>(null) }
    var saved by savedState
    val formState = remember(key) { mutableStateOf<ReviewForm?>(null) }
    var form by formState
    var notice by remember(key) { mutableStateOf<String?>(null) }
    val sourcePreviewState = remember(key) { mutableStateOf<Pair<String, String>?>(null) }
    var sourcePreview by sourcePreviewState
    // closing, error and assistantBusy are remembered without the key, so they keep their values
    // when the day changes.
    val closingState = remember { mutableStateOf(false) }
    var closing by closingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The rememberSaveable holders (viewingSave, conversationOpen, openMemory, savedAt,
    // jumpOnOpen) also survive configuration changes, so open sub-dialogs and the last save time
    // come back after a rotation.
    val viewingSaveState = rememberSaveable(key) { mutableStateOf(false) }
    var viewingSave by viewingSaveState
    val conversationOpenState = rememberSaveable(key) { mutableStateOf(false) }
    var conversationOpen by conversationOpenState
    val listState = rememberLazyListState()
    val comparisonState = remember(key) { mutableStateOf<ReviewEditor?>(null) }
    // Each new value from the store's change stream becomes a key of the snapshot effect below, so
    // any store write triggers a reread.
    val writeVersion by g.store.changes.collectAsState()
    val analysisState = remember(key) { mutableStateOf<ReviewAnalysis?>(null) }
    var analysis by analysisState
    val memoryNotesState = remember(key) { mutableStateOf<List<MemoryHeader>>(emptyList()) }
    var memoryNotes by memoryNotesState
    val openMemoryState = rememberSaveable(key) { mutableStateOf<String?>(null) }
    var openMemory by openMemoryState
    val assistantBusyState = remember { mutableStateOf(false) }
    var assistantBusy by assistantBusyState
    val savedAtState = rememberSaveable(key) { mutableStateOf<Long?>(null) }
    var savedAt by savedAtState
    var jumpOnOpen by rememberSaveable(key) { mutableStateOf(openAtAnalysis) }
    // False while there is no analysis or while its phase reports that it is not working.
    val working = analysis?.phase?.working == true
    // True while the list has items but the analysis item is outside the viewport.
    val analysisSlotFreeState =
        remember {
            // derivedStateOf recomputes only when the layout info it reads changes. An item counts
            // as visible if any part of it overlaps the viewport. For example, offset -50 and size
            // 40 against a viewport start of 0 give -10, which is not greater than 0, so the item
            // is off-screen and the slot is free. An empty list always yields false.
            derivedStateOf {
                listState.layoutInfo.run {
                    totalItemsCount > 0 &&
                        visibleItemsInfo.none { item ->
                            item.key == "analysis" &&
                                item.offset + item.size > viewportStartOffset &&
                                item.offset < viewportEndOffset
                        }
                }
            }
        }
    // Position of the analysis item in the review list.
    val analysisIndex = 2
    // Keyed on saved != null rather than on saved itself, so later saves do not restart the
    // effect. After one scroll the flag is cleared, and because it is saveable, a rotation does
    // not scroll again.
    LaunchedEffect(jumpOnOpen, saved != null, analysis?.message) {
        if (jumpOnOpen && saved != null && analysis != null) {
            listState.scrollToItem(analysisIndex)
            jumpOnOpen = false
        }
    }
    val analysisDialogState = remember { mutableStateOf<String?>(null) }
    var analysisDialog by analysisDialogState
    var analysisFeedback by remember { mutableStateOf<FeedbackLocal?>(null) }
    val feedbackVersion by g.feedback.store.changes.collectAsState()
    val linkVersion by g.link.changes.collectAsState()
    // Reloads the feedback state of the analysis reply whenever the reply changes or the feedback
    // or link stores emit. With no analysis or no reply the result is null.
    LaunchedEffect(analysis?.reply, feedbackVersion, linkVersion) {
        analysisFeedback = analysis?.reply?.let { reply -> g.feedback.loadStates(listOf(reply))[reply] }
    }

    // A saved review is only being viewed while no form is open for editing.
    val viewing = saved != null && form == null
    // Rereads the analysis, the assistant activity, the memory notes and the latest stored review
    // on IO whenever the day, the store version or the viewing state changes.
    LaunchedEffect(key, writeVersion, viewing) {
        runCatching {
            withContext(Dispatchers.IO) { readReviewScreenSnapshot(g, key, viewing) }
        }
            .onSuccess { snapshot ->
                analysis = snapshot.analysis
                assistantBusy = snapshot.active
                memoryNotes = snapshot.memoryNotes
                val latest = snapshot.latest
                // The latest stored review replaces saved only while no form is open, so a refresh
                // never swaps the base under an edit in progress.
                if (latest != null && form == null) {
                    // Compares only the draft and mood fields. If either differs from what was
                    // shown, the local save time no longer describes the shown content and is
                    // cleared.
                    if (saved?.body?.nullable("draft") != latest.body.nullable("draft") ||
                        saved?.body?.nullable("mood") != latest.body.nullable("mood")
                    ) {
                        savedAt = null
                    }
                    saved = latest
                }
            }
            .onFailure {
                // Cancellation is rethrown so that a restart of the effect, caused by changed
                // keys, ends quietly instead of showing the read error.
                if (it is CancellationException) throw it
                error = "Не удалось прочитать итог. Сохранённые данные не изменены."
            }
    }

    // Runs once per day. It loads the stored review and any locally kept draft together on IO, so
    // both are assigned in a single step.
    LaunchedEffect(key) {
        runCatching {
            withContext(Dispatchers.IO) {
                val editor = g.reviews.load(key)
                editor to visits.read(key)
            }
        }
            .onSuccess { (editor, restored) ->
                saved = editor
                // A restored local draft wins. Otherwise a review with rev 0 and generation 0,
                // which has never been stored, opens straight into a form. Any other review starts
                // as the read-only card.
                form =
                    restored
                        ?: if (editor.rev == 0L && editor.generation == 0L) {
                            // Reparsing the body's JSON text gives the form its own object, so
                            // edits never change saved.body.
                            ReviewForm(editor, JSONObject(editor.body.toString()))
                        } else {
                            null
                        }
            }
            .onFailure {
                if (it is CancellationException) throw it
                error = "Не удалось прочитать итог. Сохранённые данные не изменены."
            }
    }

    // One writer per graph and day. Its flush persists the pending form through visits.write.
    val writer = remember(g, key) { ReviewDraftWriter(visits::write) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val draftError =
        tr(
            "Не удалось сохранить черновик на устройстве. Текст оставлен в форме.",
            "The draft could not be saved on this device. Your text is still in the editor.",
        )
    // Every new form value restarts this effect and cancels the running delay, so a burst of edits
    // is written once. For example, edits at 0, 100 and 300 ms lead to a single flush at about 700
    // ms.
    LaunchedEffect(writer, form) {
        // Returns at once when nothing is pending, for example when the form was set by loading
        // rather than by an edit.
        if (!writer.hasPending()) return@LaunchedEffect
        // Debounce edits before writing the draft.
        delay(400L)
        runCatching {
            withContext(Dispatchers.IO) { writer.flush() }
        }
            .onFailure {
                if (it is CancellationException) throw it
                error = draftError
            }
    }
    // Flushes on ON_STOP inside the observer callback, on the calling thread, so the draft is
    // written before the app goes to the background. Any failure is shown as the draft error.
    DisposableEffect(writer, lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    runCatching { writer.flush() }.onFailure { error = draftError }
                }
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The closing flag keeps repeated back presses from starting a second flush. The dialog closes
    // only after the flush succeeds. On failure the flag is reset so the user can try again, and
    // the error is shown.
    Dialog(
        onDismissRequest = {
            if (!closing) {
                closing = true
                scope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) { writer.flush() }
                    }
                        .onSuccess { onDismiss() }
                        .onFailure {
                            if (it is CancellationException) throw it
                            closing = false
                            error = draftError
                        }
                }
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Arguments are passed by position, so their order must stay in step with the
            // parameter list of ReviewScreenContent.
            ReviewScreenContent(
                day, working, writer, scope, draftError, onDismiss, closingState, errorState, listState, g, savedState, formState,
                analysisState, savedAtState, visits, viewingSaveState, key, analyzeReview, comparisonState, saveReview, memoryNotesState,
                openMemoryState, onChat, conversationOpenState, sourcePreviewState, assistantBusyState, analysisDialogState,
                analysisSlotFreeState, analysisIndex,
            )
        }
    }
    // The secondary dialogs are drawn after the main Dialog. Each one shows while its holder is
    // set and closes by clearing that holder.
    analysisDialog?.let { text ->
        ReviewMarkdownDialog(
            title = tr("Анализ итога", "Review analysis"),
            text = text,
            onDismiss = { analysisDialog = null },
        )
    }
    if (viewingSave) {
        // Shows the stored draft text of the saved review, opened from the saved card's confirm
        // action.
        ExactTextDialog(
            "Сохранённый итог",
            saved?.body?.nullable("draft"),
            onDismiss = { viewingSave = false },
        )
    }
    sourcePreview?.let { (title, body) ->
        ExactTextDialog(title, body, onDismiss = { sourcePreview = null })
    }
    // MemoryDetail receives one callback that closes it and one that replaces the open id, so
    // following a link shows the next note in the same dialog.
    openMemory?.let { id ->
        MemoryDetail(g, id, { openMemory = null }, { openMemory = it })
    }
    if (conversationOpen) {
        // Shown only while the in-dialog chat is open, which happens when the chat button runs
        // without an onChat callback.
        ConversationScreen(
            graph = g,
            day = key,
            date = day,
            onClose = { conversationOpen = false },
        )
    }
}

private fun MutableState<ReviewEditor>.editorOf(): ReviewEditor =
    value

private fun MutableState<ReviewForm?>.formOf(): ReviewForm? =
    value

private fun MutableState<ReviewEditor>.editorNow(): ReviewEditor =
    value

private fun MutableState<Pair<String, String>>.pairOf(): Pair<String, String> =
    value

private fun MutableState<Boolean>.isBusy(): Boolean =
    value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.draftText(): String =
    value

private fun MutableState<Boolean>.isEditing(): Boolean =
    value

private fun MutableState<Boolean>.setEditing(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isDirty(): Boolean =
    value

private fun MutableState<Boolean>.setDirty(value: Boolean) {
    this.value = value
}

private fun MutableState<ReviewAnalysis?>.analysisOf(): ReviewAnalysis? =
    value

private fun MutableState<List<MemoryHeader>?>.headersOf(): List<MemoryHeader>? =
    value

private fun MutableState<String>.searchText(): String =
    value

private fun MutableState<Boolean>.isVisible(): Boolean =
    value

private fun MutableState<Boolean>.setVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Long?>.timestampOf(): Long? =
    value

private fun MutableState<Boolean>.isLoading(): Boolean =
    value

private fun MutableState<Boolean>.setLoading(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.setError(value: String?) {
    this.value = value
}

private fun MutableState<ReviewForm?>.setForm(value: ReviewForm?) {
    this.value = value
}

private fun MutableState<String>.noteText(): String =
    value

private fun MutableState<FeedbackLocal?>.feedbackOf(): FeedbackLocal? =
    value

// Writes pending draft changes synchronously so they survive the screen going away.
internal fun flushOnStop(
    writer: ReviewDraftWriter,
    scope: DisposableEffectScope,
    draftError: String,
    errorState: MutableState<String?>,
) {
    // With nothing pending this does nothing. Otherwise runBlocking holds the calling thread,
    // often the main thread in a lifecycle callback, until the IO flush returns. Every exception
    // is captured by runCatching and shown through errorState.
    if (writer.hasPending()) {
        val result = runCatching {
            runBlocking(Dispatchers.IO) {
                writer.flush()
            }
        }
        if (result.exceptionOrNull() != null) {
            errorState.setError(draftError)
        }
    }
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    writer: ReviewDraftWriter,
    draftError: String,
    errorState: MutableState<String?>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            flushOnStop(
                writer = writer,
                scope = this,
                draftError = draftError,
                errorState = errorState,
            )
        }
    }
    lifecycle.addObserver(observer)

    return onDispose {
        lifecycle.removeObserver(observer)
        flushOnStop(
            writer = writer,
            scope = this@observeLifecycle,
            draftError = draftError,
            errorState = errorState,
        )
    }
}

/**
 * Applies one field edit to the open form. Edits are dropped while busy. The precondition is an
 * open form: checkNotNull throws otherwise.
 */
private fun editField(
    writer: ReviewDraftWriter,
    busy: MutableState<Boolean>,
    formState: MutableState<ReviewForm?>,
    key: String,
    value: String?,
) {
    if (busy.isBusy()) {
        return
    }
    val current = checkNotNull(formState.formOf())
    val body = current.body
    // The org.json copy constructor copies the top-level value of every listed key into a new
    // object, so the previous form's body is left unchanged.
    val values = JSONObject(body, current.body.keys().asSequence().toList().toTypedArray())
    // A null value is stored as JSONObject.NULL so the key stays present, for example a cleared
    // mood.
    values.put(key, value ?: JSONObject.NULL)
    val next = current.copy(body = values)
    // The writer records the edit before the form changes, so when the debounce effect restarts on
    // the new form, hasPending already reports true.
    writer.edited(next)
    formState.setForm(next)
}

/**
 * Runs action only once the draft is stored. A second call while busy is ignored. With nothing
 * pending, action runs immediately. Otherwise the busy flag is set for the flush, action runs
 * after a successful write, and on failure the user stays on the screen with the draft error
 * shown. The flag is cleared in every case.
 */
private fun leaveScreen(
    writer: ReviewDraftWriter,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    draftError: String,
    errorState: MutableState<String?>,
    action: () -> Unit,
) {
    if (busy.isBusy()) {
        return
    }
    if (!writer.hasPending()) {
        action()
        return
    }

    busy.setBusy(true)
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                writer.flush()
            }
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.setError(draftError)
        } finally {
            busy.setBusy(false)
        }
    }
}

/**
 * Stores the open form through savePatch. When resolveConflict is true, the base is the stored
 * version fetched after a failed save, and checkNotNull throws if none was fetched. Otherwise the
 * base is the editor the form was opened from.
 */
private fun save(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    form: MutableState<ReviewForm?>,
    comparison: MutableState<ReviewEditor?>,
    error: MutableState<String?>,
    graph: PreviewGraph,
    writer: ReviewDraftWriter,
    key: String,
    savePatch: (base: ReviewEditor, patch: JSONObject, expectedConflict: Boolean) -> Unit,
    savedAt: MutableState<Long?>,
    saved: MutableState<ReviewEditor?>,
    resolveConflict: Boolean,
) {
    if (busy.value) return
    val current = checkNotNull(form.value)
    val base = if (resolveConflict) checkNotNull(comparison.value) else current.expected
    // The flag is set before launching, so a second tap in the same frame is rejected by the check
    // above.
    busy.value = true
    error.value = null

    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                saveReviewResult(writer, base, resolveConflict, graph, key, savePatch, current)
            }
            // On success the form and the comparison are closed together and the new editor
            // becomes the saved review. graph.enqueue is called only after the state has been
            // updated.
            savedAt.value = System.currentTimeMillis()
            saved.value = result
            form.value = null
            comparison.value = null
            graph.enqueue()
        } catch (e: Exception) {
            // Load the stored version so the user can compare it with the local text.
            runCatching {
                withContext(Dispatchers.IO) {
                    graph.reviews.comparison(key)
                }
            }
                .onSuccess { comparison.value = it }
                .onFailure { if (it is CancellationException) throw it }
            error.value = "Сохранение не завершено; ваш черновик сохранён. Повторите или сравните версии."
        } finally {
            busy.value = false
        }
    }
}

// Applies the edits made in the form on top of the given editor state.
fun over(current: ReviewForm, base: ReviewEditor): JSONObject =
    ReviewStore.patch(
        base.body,
        current.body,
        ReviewStore.difference(current.expected.body, current.body),
    )

/**
 * Sends the review for analysis. It uses the open form, or otherwise the saved review wrapped as a
 * form whose loaded and edited bodies are the same object, and returns silently when neither
 * exists.
 */
internal fun analyze(
    graph: PreviewGraph,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    form: MutableState<ReviewForm?>,
    saved: MutableState<ReviewEditor?>,
    error: MutableState<String?>,
    writer: ReviewDraftWriter,
    key: String,
    analyzeReview: (base: ReviewEditor, body: JSONObject) -> Unit,
    savedAt: MutableState<Long?>,
    comparison: MutableState<ReviewEditor?>,
) {
    if (busy.value) return
    val current = form.value ?: saved.value?.let { ReviewForm(it, it.body) } ?: return
    // The click timing is taken on the calling thread before any IO work, so the measurement
    // starts at the tap.
    val trace = graph.store.assistantTimings.captureClick()
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                analyzeReviewResult(writer, current, graph, key, trace, analyzeReview)
            }
            // Clearing the local save time makes SavedReviewItem fall back to the analysis's own
            // createdMs.
            savedAt.value = null
            saved.value = result
            form.value = null
            comparison.value = null
            graph.enqueue()
        } catch (e: Exception) {
            // This function never clears the form on failure. A null form therefore means the
            // analysis started from the already saved review, and only the request failed. An open
            // form means nothing was stored locally, and the text stays in the form.
            error.value =
                if (form.value == null) "Не удалось запросить анализ. Итог сохранён."
                else "Итог не сохранён на телефоне, анализ не запрашивался. Текст оставлен в форме."
        } finally {
            busy.value = false
        }
    }
}

private fun onLeave(
    done: () -> Unit,
    writer: ReviewDraftWriter,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    key: String,
    error: MutableState<String?>,
) {
    leaveScreen(writer, scope, busy, key, error, done)
}

/**
 * Content of the review screen: the page header, the scrollable review of the day
 * and, on wide layouts, the button that jumps back through the list.
 */
@Composable
private fun ReviewScreenContent(
    date: LocalDate,
    isWide: Boolean,
    writer: ReviewDraftWriter,
    scope: CoroutineScope,
    draftKey: String,
    onLeave: () -> Unit,
    showEditor: MutableState<Boolean>,
    errorText: MutableState<String?>,
    listState: LazyListState,
    graph: PreviewGraph,
    editorState: MutableState<ReviewEditor?>,
    formState: MutableState<ReviewForm?>,
    analysisState: MutableState<ReviewAnalysis?>,
    saveState: MutableState<Long?>,
    visits: ReviewVisits,
    pickerState: MutableState<Boolean>,
    previewKey: String,
    onCompare: (ReviewEditor, JSONObject) -> Unit,
    serverState: MutableState<ReviewEditor?>,
    onSave: (ReviewEditor, JSONObject, Boolean) -> Unit,
    memoryState: MutableState<List<MemoryHeader>>,
    openLinkState: MutableState<String?>,
    onChat: (() -> Unit)?,
    chatState: MutableState<Boolean>,
    compareState: MutableState<Pair<String, String>?>,
    revState: MutableState<Boolean>,
    moodState: MutableState<String?>,
    jumpState: State<Boolean>,
    jumpIndex: Int,
) {
    Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The header's leave callback is remembered, so it stays the same object across
        // recompositions. leaveScreen flushes any pending draft before calling onLeave.
        ReviewPageHeader(
            date,
            isWide,
            showEditor.value,
            remember(
                writer,
                scope,
                draftKey,
                onLeave
            ) {
                {
                    leaveScreen(
                        writer,
                        scope,
                        showEditor,
                        draftKey,
                        errorText,
                        onLeave
                    )
                }
            },
        )
        Box(Modifier.fillMaxSize().imePadding()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("review-screen"),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    DaySummaryPanel(graph, date)
                }
                // Placeholder shown until the review is read. If loading failed, it shows the
                // error text instead of the reading message.
                if (editorState.value == null) {
                    item {
                        Text(text = (errorText.value
                            ?: tr("Чтение сохранённого дня…", "Reading the saved day…")))
                    }
                }
                val editor = editorState.value
                if (editor != null) {
                    // The saved card and the form share the key "author", so switching between
                    // them keeps the list position.
                    if (formState.value == null) {
                        item(key = "author") {
                            SavedReviewItem(
                                editor,
                                scope,
                                visits,
                                formState,
                                listState,
                                draftKey,
                                pickerState,
                                analysisState,
                                saveState,
                                showEditor,
                                remember { mutableStateOf(true) },
                            )
                        }
                    } else {
                        item(key = "author") {
                            val form = checkNotNull(formState.value)
                            Surface(
                                shape = MaterialTheme.shapes.large,
                                color = MaterialTheme.colorScheme.surface,
                                border = BorderStroke(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant
                                )
                            ) {
                                ReviewFormContent(
                                    form,
                                    formState,
                                    writer,
                                    editorState,
                                    graph,
                                    scope,
                                    previewKey,
                                    onCompare,
                                    saveState,
                                    serverState,
                                    editor,
                                    onSave,
                                    showEditor,
                                    revState,
                                    errorText,
                                )
                            }
                        }
                    }
                    val analysis = analysisState.value
                    if (analysis != null) {
                        // The key "analysis" must match the key searched for in
                        // analysisSlotFreeState, or the jump button would show even while the card
                        // is on screen.
                        item(key = "analysis") {
                            ReviewAnalysisCard(
                                graph,
                                analysis,
                                editor,
                                formState,
                                editorState,
                                scope,
                                writer,
                                previewKey,
                                onCompare,
                                saveState,
                                serverState,
                                revState,
                                showEditor,
                                errorText,
                                moodState,
                            )
                        }
                        // Memory links are listed only while an analysis exists, under a header
                        // item followed by one keyed row per note.
                        if (!memoryState.value.isEmpty()) {
                            item(key = "memory-links-header", content = ComposableSingletonsReviewUi.memoryLinksHeaderItem)
                            items(
                                items = memoryState.value,
                                key = { link: MemoryHeader -> "memory-link-" + link.id },
                            ) { link: MemoryHeader ->
                                ReviewItemContent(memoryState.value, openLinkState)(this, memoryState.value.indexOf(link))
                            }
                        }
                    }
                    val error = errorText.value
                    if (error != null) {
                        item {
                            Text(
                                text = error,
                                modifier = Modifier.testTag("review-error"),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // Chat leaves through leaveScreen, so the draft is flushed first. The external
                    // onChat callback is used when it is given; otherwise the in-dialog
                    // conversation opens.
                    item {
                        TextButton(
                            onClick = remember(
                                writer,
                                scope,
                                draftKey,
                                onChat,
                                chatState
                            ) {
                                {
                                    leaveScreen(
                                        writer,
                                        scope,
                                        showEditor,
                                        draftKey,
                                        errorText,
                                        onChat ?: { chatState.value = true }
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("review-chat"),
                        ) {
                            Text("Чат")
                        }
                    }
                    // This section appears only after a failed save has loaded the stored version.
                    // Its button saves again with resolveConflict set to true, so the local edits
                    // are applied to that stored version.
                    val server = serverState.value
                    if (server != null) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    text = "Версия на сервере: " + server.rev,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Button(
                                    onClick = { save(scope, showEditor, formState, serverState, errorText, graph, writer, previewKey, onSave, saveState, editorState, true) },
                                    enabled = !showEditor.value,
                                ) {
                                    Text("Сохранить")
                                }
                            }
                        }
                        // Both checkNotNull calls require a stored canonical body and an open
                        // form. A successful save clears the comparison together with the form.
                        listOf(
                            "Итог на сервере" to checkNotNull(server.canonicalBody),
                            "Ваш черновик" to checkNotNull(formState.value).body
                        ).forEach { (title, snapshot) ->
                            item {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = title,
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    val sourceMood =
                                        reviewMoods.firstOrNull { it.first == snapshot.nullable("mood") }
                                    Text("Настроение: " + (sourceMood?.second ?: "не выбрано"))
                                    val bodyText = snapshot.nullable("draft")
                                    Text(
                                        text = (bodyText?.let(::archivePreview) ?: "Текст не задан"),
                                        modifier = Modifier.testTag("comparison-" + title)
                                    )
                                    if (bodyText != null) {
                                        // Opens the full text of this side in a separate dialog
                                        // through the source preview holder.
                                        TextButton(onClick = { compareState.value = title to bodyText }) {
                                            Text("Полный текст: " + title)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The trailing 64 dp lets the last item scroll clear of the jump button, which is
                // drawn over the bottom of the list.
                item {
                    Spacer(Modifier.height(64.dp))
                }
            }
            // Shown only while isWide is true, the review is loaded and the derived state reports
            // the analysis item as off-screen. Tapping it animates the list to jumpIndex.
            if (isWide && editorState.value != null && jumpState.value) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    ReviewJump(
                        remember(scope, listState) {
                            { scope.launch { listState.animateScrollToItem(jumpIndex) } }
                        }
                    )
                }
            }
        }
    }
}

private fun reviewScreenLeaveAction(onLeave: () -> Unit, writer: ReviewDraftWriter, scope: CoroutineScope, sent: MutableState<Boolean>, draftBody: String, textState: MutableState<String?>) {
    leaveScreen(writer, scope, sent, draftBody, textState, onLeave)
}

// Card for an already saved review; the analysis is only shown while it still matches the draft text.
@Composable
private fun SavedReviewItem(
    editor: ReviewEditor,
    scope: CoroutineScope,
    visits: ReviewVisits,
    formState: MutableState<ReviewForm?>,
    listState: LazyListState,
    draftBody: String,
    confirmState: MutableState<Boolean>,
    analysisState: MutableState<ReviewAnalysis?>,
    analysisTimeState: MutableState<Long?>,
    saving: MutableState<Boolean>,
    editing: MutableState<Boolean>
) {
    // Keeps the analysis only if its text equals the trimmed stored draft. For example, a draft of
    // "Good day " matches an analysis text of "Good day", but after the draft is changed the
    // analysis is hidden.
    val analysis = analysisState.value?.takeIf { it.text == nullable(editor.body, "draft")?.trim() }
    // A save time from this session takes precedence over the analysis's creation time.
    val createdMs = analysisTimeState.value ?: analysis?.createdMs
    val canonical = analysis != null && analysis.canonical
    val isSaving = saving.value
    val onEdit = remember(editor, scope, visits, formState, listState, draftBody) {
        { editSavedReview(editor, scope, saving, listState, formState, editing) }
    }
    // Sets the holder that ReviewScreen reads to show the stored draft in ExactTextDialog.
    val onConfirm = remember(confirmState) {
        { confirmState.value = true }
    }
    SavedReviewCard(editor, createdMs, canonical, isSaving, onEdit, onConfirm)
}

/**
 * Switches the card to an editing form built from a reparsed copy of the stored body. The saving
 * flag stays true until the scroll to the top finishes, which disables the form's inputs and
 * buttons meanwhile. The finally block clears the flag even if the scroll is cancelled.
 */
private fun editSavedReview(
    editor: ReviewEditor,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    listState: LazyListState,
    formState: MutableState<ReviewForm?>,
    editing: MutableState<Boolean>
) {
    val form = ReviewForm(editor, JSONObject(editor.body.toString()))
    saving.value = true
    scope.launch {
        try {
            formState.value = form
            editing.value = true
            listState.animateScrollToItem(0)
        } finally {
            saving.value = false
        }
    }
}

/**
 * Edits the open form: the mood tiles and the draft field both go through editField, and the two
 * buttons start analyze or a plain save. All inputs are disabled while the saving holder is true.
 */
@Composable
private fun ReviewFormContent(
    form: ReviewForm,
    formState: MutableState<ReviewForm?>,
    writer: ReviewDraftWriter,
    analysisState: MutableState<ReviewEditor?>,
    graph: PreviewGraph,
    scope: CoroutineScope,
    draftBody: String,
    onAnalyzed: (ReviewEditor, JSONObject) -> Unit,
    pendingState: MutableState<Long?>,
    analysisTimeState: MutableState<ReviewEditor?>,
    editor: ReviewEditor,
    onSaved: (ReviewEditor, JSONObject, Boolean) -> Unit,
    saving: MutableState<Boolean>,
    analyzing: MutableState<Boolean>,
    statusState: MutableState<String?>
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("Как прошёл день?", "How was the day?"), style = MaterialTheme.typography.titleMedium)
        MoodTiles(
            nullable(form.body, "mood"),
            !saving.value,
            remember(formState, writer) {
                { mood -> editField(writer, saving, formState, "mood", mood) }
            }
        )
        OutlinedTextField(
            value = nullable(form.body, "draft") ?: "",
            onValueChange = remember(formState, writer) {
                { editField(writer, saving, formState, "draft", it) }
            },
            modifier = Modifier.fillMaxWidth().testTag("review-draft"),
            enabled = !saving.value,
            label = { Text(tr("Черновик", "Draft")) },
            supportingText = { Text(tr("Опишите день своими словами", "Describe the day in your own words")) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 10,
            minLines = 3,
            colors = detailFieldColors()
        )
        // Analysis needs a draft that AssistantStore.valid accepts; a null draft is checked as an
        // empty string. It also needs both holders to be false.
        val canAnalyze = !saving.value && !analyzing.value && AssistantStore.valid(nullable(form.body, "draft") ?: "")
        Button(
            onClick = remember(formState, analysisState, graph, scope, writer, draftBody, onAnalyzed, pendingState, analysisTimeState) {
                { analyze(graph, scope, saving, formState, analysisState, statusState, writer, draftBody, onAnalyzed, pendingState, analysisTimeState) }
            },
            modifier = Modifier.fillMaxWidth().testTag("review-analyze"),
            enabled = canAnalyze
        ) {
            Text(tr("Анализировать", "Analyze"))
        }
        // A new review can only be saved once one of its fields differs from what was loaded.
        val canSave = !saving.value && (editor.rev > 0L || editor.generation > 0L ||
            ReviewStore.fields.any { nullable(form.expected.body, it) != nullable(form.body, it) })
        OutlinedButton(
            onClick = remember(formState, analysisTimeState, scope, writer, graph, draftBody, onSaved, pendingState, analysisState) {
                { save(scope, saving, formState, analysisTimeState, statusState, graph, writer, draftBody, onSaved, pendingState, analysisState, false) }
            },
            modifier = Modifier.fillMaxWidth().testTag("review-save"),
            enabled = canSave
        ) {
            // The label changes while the saving holder is true, and that holder is also set by
            // editSavedReview and leaveScreen.
            Text(if (saving.value) tr("Сохранение…", "Saving…") else tr("Сохранить без анализа", "Save without analysis"))
        }
    }
}

@Composable
internal fun ReviewMemoryLinksHeader() {
    // Fixed title shown above the memory link rows.
    Text("Связи с прошлым")
}

/** Opens the memory note the review links to. */
internal fun ReviewMemoryOpenAction(memory: MemoryHeader, opened: MutableState<String?>): () -> Unit = { opened.value = memory.id }

@Composable
internal fun ReviewMemoryLinkRow(memory: MemoryHeader, onOpen: () -> Unit) {
    // Test-tagged button showing the note title; onOpen usually comes from ReviewMemoryOpenAction.
    TextButton(onClick = onOpen, modifier = Modifier.testTag("review-memory-link")) { Text(memory.title) }
}
