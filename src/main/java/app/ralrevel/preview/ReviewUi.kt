package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

val reviewMoods: List<Pair<String, String>> =
    listOf(
        "GREAT" to "Супер",
        "GOOD" to "Хорошо",
        "OKAY" to "Норм",
        "LOW" to "Так себе",
        "BAD" to "Плохо",
        "AWFUL" to "Ужасно",
    )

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
    val key = day.toString()
    val visits = remember(g) { ReviewVisits(g.reviews) }
    // Registers this day as open while the screen shows it; switching days or leaving composition
    // removes the old key before the new one is added.
    DisposableEffect(g, key) {
        g.openReviewDays.add(key)
        onDispose { g.openReviewDays.remove(key) }
    }
    // State keyed on the day string resets when the day changes, while closing, error and
    // assistantBusy carry over.
    var saved by remember(key) { mutableStateOf<ReviewEditor?>(null) }
    var form by remember(key) { mutableStateOf<ReviewForm?>(null) }
    var notice by remember(key) { mutableStateOf<String?>(null) }
    var sourcePreview by remember(key) { mutableStateOf<Pair<String, String>?>(null) }
    var closing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var viewingSave by rememberSaveable(key) { mutableStateOf(false) }
    var conversationOpen by rememberSaveable(key) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val writeVersion by g.store.changes.collectAsState()
    var analysis by remember(key) { mutableStateOf<ReviewAnalysis?>(null) }
    var memoryNotes by remember(key) { mutableStateOf<List<MemoryHeader>>(emptyList()) }
    var openMemory by rememberSaveable(key) { mutableStateOf<String?>(null) }
    var assistantBusy by remember { mutableStateOf(false) }
    var savedAt by rememberSaveable(key) { mutableStateOf<Long?>(null) }
    var jumpOnOpen by rememberSaveable(key) { mutableStateOf(openAtAnalysis) }
    val working = analysis?.phase?.working == true
    // True while the list has items but the analysis item is outside the viewport.
    val analysisSlotFreeState =
        remember {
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
    // analysis?.message is a key so this re-runs once the analysis arrives; clearing jumpOnOpen
    // makes the jump happen once, and rememberSaveable keeps it cleared across recreation.
    LaunchedEffect(jumpOnOpen, saved != null, analysis?.message) {
        if (jumpOnOpen && saved != null && analysis != null) {
            listState.scrollToItem(analysisIndex)
            jumpOnOpen = false
        }
    }
    var analysisDialog by remember { mutableStateOf<String?>(null) }
    var analysisFeedback by remember { mutableStateOf<FeedbackLocal?>(null) }
    val feedbackVersion by g.feedback.store.changes.collectAsState()
    val linkVersion by g.link.changes.collectAsState()
    LaunchedEffect(analysis?.reply, feedbackVersion, linkVersion) {
        analysisFeedback = analysis?.reply?.let { reply -> g.feedback.loadStates(listOf(reply))[reply] }
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { g.store.reload() }
    }

    // A saved review is only being viewed while no form is open for editing.
    val viewing = saved != null && form == null
    // Re-reads the snapshot after every store write and whenever the screen switches between
    // viewing and editing.
    LaunchedEffect(key, writeVersion, viewing) {
        runCatching {
            withContext(Dispatchers.IO) { g.reviews.snapshot(key, viewing) }
        }
            .onSuccess { snapshot ->
                analysis = snapshot.analysis
                assistantBusy = snapshot.active
                memoryNotes = snapshot.memoryNotes
                val latest = snapshot.latest
                // Only replaces the saved review while no form is open, so a store write never
                // overwrites text being edited.
                if (latest != null && form == null) {
                    // A changed draft or mood means the earlier saved-at time no longer describes
                    // the shown text, so it is cleared.
                    if (saved?.body?.nullable("draft") != latest.body.nullable("draft") ||
                        saved?.body?.nullable("mood") != latest.body.nullable("mood")
                    ) {
                        savedAt = null
                    }
                    saved = latest
                }
            }
    }

    LaunchedEffect(key) {
        runCatching {
            withContext(Dispatchers.IO) {
                val editor = g.reviews.load(key)
                editor to visits.restore(key)
            }
        }
            .onSuccess { (editor, restored) ->
                saved = editor
                // A draft restored from visits wins; otherwise only a review with rev and
                // generation both zero opens straight into editing.
                form =
                    restored
                        ?: if (editor.rev == 0L && editor.generation == 0L) {
                            // The form gets its own parsed copy of the body, so edits do not
                            // change the saved editor's body.
                            ReviewForm(editor, JSONObject(editor.body.toString()))
                        } else {
                            null
                        }
            }
            .onFailure {
                // runCatching also catches cancellation; rethrowing it stops a day change or
                // leaving the screen from showing a read error.
                if (it is CancellationException) throw it
                error = "Не удалось прочитать итог. Сохранённые данные не изменены."
            }
    }

    val writer = remember(g, key) { ReviewDraftWriter(visits::write) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val draftError =
        tr(
            "Не удалось сохранить черновик на устройстве. Текст оставлен в форме.",
            "The draft could not be saved on this device. Your text is still in the editor.",
        )
    // Each form change restarts this effect and cancels the pending delay, so only the last edit
    // in a burst is written.
    LaunchedEffect(writer, form) {
        // Returns at once when nothing is pending, so no write is scheduled.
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
    DisposableEffect(writer, lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    // Flushes on ON_STOP so the draft is on disk before the app goes to the
                    // background, even if the debounce has not finished.
                    runCatching { writer.flush() }.onFailure { error = draftError }
                }
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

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
        }
    }
    analysisDialog?.let { text ->
        ReviewMarkdownDialog(
            title = tr("Анализ итога", "Review analysis"),
            body = text,
            onClose = { analysisDialog = null },
        )
    }
    if (viewingSave) {
        ExactTextDialog(
            "Сохранённый итог",
            saved?.body?.nullable("draft"),
            onClose = { viewingSave = false },
        )
    }
    sourcePreview?.let { (title, body) ->
        ExactTextDialog(title, body, onClose = { sourcePreview = null })
    }
    openMemory?.let { id ->
        MemoryDetail(g, id, { openMemory = null }, { openMemory = it })
    }
    if (conversationOpen) {
        ConversationScreen(
            graph = g,
            day = key,
            date = day,
            onClose = { conversationOpen = false },
        )
    }
}
