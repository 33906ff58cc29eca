/*
 * Builds the chat screen for a day, or for all days. ConversationContent keeps a filter made of
 * the day, the all-days flag and a page cursor. Whenever the filter changes, it peeks the page
 * cache and then collects the store's change stamps into LoadChatPageCollector, together with the
 * gate, stamp holder and view state that loadPage works on. loadPage reads a page on IO and
 * applies it only if its TokenLoadGate token is still the latest. The latest assistant request is
 * shown with cancel, retry, continue and check actions. Sending goes through sendChatMessage, and
 * the draft lives in either the caller's state or local state. Selecting a message opens its full
 * text. ConversationScreen hosts all of this in a full-window dialog.
 */
package app.ralrevel.preview

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The draft lives in the caller's state when it gives one, else in [localText]. */
internal fun updateText(onExternalDraftChange: (String) -> Unit, localText: MutableState<String>, value: String) {
    // The local copy is always written, even when the caller keeps the draft. ConversationContent
    // shows the caller's text first, so the local copy is visible only when no external draft is
    // given.
    localText.value = value
    onExternalDraftChange(value)
}

/**
 * Every purpose other than "DAY_REVIEW", including unknown ones, is labelled as chat.
 */
internal fun messagePurpose(purpose: String, en: Boolean): String = when (purpose) {
    "DAY_REVIEW" -> if (en) "Day review" else "Итог дня"
    else -> if (en) "Chat" else "Переписка"
}

/** Reads one page for [filterState] through the shared page cache; only the latest load may settle. */
internal suspend fun loadPage(
    loadGate: TokenLoadGate,
    lastLoadedStamp: Ref.LongRef,
    latestPage: Boolean,
    listState: LazyListState,
    en: Boolean,
    viewState: MutableState<ChatQueryViewState>,
    graph: PreviewGraph,
    filterState: ChatFilterState,
    composerDay: LocalDate,
    readerSource: ConversationReader,
    followTo: MutableState<String?>,
) {
    // Each load takes a fresh token. finish(token) returns false once a newer load has started,
    // which keeps older results from overwriting newer ones.
    val token = loadGate.start()
    viewState.value = viewState.value.onLoadStart()
    // The stamp is read before the read starts. lastLoadedStamp therefore records a stamp no newer
    // than the data actually read.
    val stamp = graph.store.changes.value
    try {
        val page = withContext(Dispatchers.IO) {
            // The read and the cache write run on IO. The cache is keyed by the filter, the page
            // kind, the database name and this stamp.
            readAndCacheChatPage(filterState, latestPage, graph.databaseName, stamp, graph.chatPageCache, readerSource)
        }
        // A stale load leaves the state, the stamp and the scroll position untouched.
        if (!loadGate.finish(token)) return
        lastLoadedStamp.element = stamp
        viewState.value = viewState.value.onLoadSuccess(page)
        // The newest page follows the conversation to its end, or to the message asked for.
        val target = followTo.value?.let { id -> page.rows.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
        // Both indexes are row positions used as list item indexes. Without a target, 3 rows
        // scroll to index 3, which is past the third row when no item comes before the rows.
        if (latestPage && page.rows.isNotEmpty()) listState.scrollToItem(target ?: page.rows.size)
        // followTo is cleared only when the message was found, so a missing id stays pending for a
        // later load.
        if (target != null) followTo.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled load is not reported as a read failure.
        throw e
    } catch (e: Exception) {
        // A failure is shown only if this load is still the latest one.
        if (loadGate.finish(token)) {
            viewState.value = viewState.value.onLoadFailure(
                if (en) "Messages of $composerDay could not be read" else "Не удалось прочитать сообщения за $composerDay",
            )
        }
    }
}

@Composable
internal fun MessageBubble(
    m: MessageSummary,
    en: Boolean,
    answerInteractive: Boolean,
    isAssistant: Boolean,
    graph: PreviewGraph,
    selected: MutableState<String?>,
    feedback: MutableState<Map<String, FeedbackLocal>>,
    longPressed: MutableState<String?>,
) {
    // The content lambda is built once for each combination of the remember keys and then invoked
    // at once. The inverted flag passed in is !answerInteractive.
    remember(m, en, answerInteractive, feedback, graph) {
        ConversationSummaryContent(m, en, !answerInteractive, isAssistant, graph, selected, feedback, longPressed)
    }()
}

/**
 * "retryable" and "error" append the error text when there is one. Any status not listed,
 * including unknown ones, reads as answered.
 */
private fun requestStatus(local: AssistantLocal, en: Boolean): String = when (local.status) {
    "waiting_sync", "sending" -> if (en) "Sending the question…" else "Отправляем вопрос…"
    "running" -> if (en) "The assistant is answering…" else "Помощник отвечает…"
    "cancelling" -> if (en) "Cancelling…" else "Отменяем…"
    "cancelled" -> if (en) "Request cancelled" else "Запрос отменён"
    "interrupted" -> if (en) "The request was interrupted" else "Запрос прерван"
    "retryable", "error" -> (if (en) "The request failed" else "Запрос не выполнен") + (local.error?.let { " · $it" } ?: "")
    else -> if (en) "Answered" else "Ответ получен"
}

@Composable
internal fun ConversationContent(
    graph: PreviewGraph,
    date: String?,
    floatingMic: (@Composable () -> Unit)?,
    modifier: Modifier,
    animateMessages: Boolean,
    selectedDate: LocalDate?,
    allDays: Boolean,
    onAllDaysChange: (Boolean) -> Unit,
    chatViewport: ChatViewportSpec,
    externalDraftText: String?,
    onExternalDraftChange: ((String) -> Unit)?,
) {
    val en = english()
    val scope = rememberCoroutineScope()
    // With no selected date, today is used for sending and in the read error text.
    val composerDay = selectedDate ?: LocalDate.now()
    // The filter is built once from the arguments; the effect below brings it back in line
    // whenever date, selectedDate or allDays change.
    var filter by remember { mutableStateOf(ChatFilterState.initial(date, selectedDate, allDays)) }
    LaunchedEffect(date, selectedDate, allDays) { filter = syncExternalChatSelection(filter, date, selectedDate, allDays) }
    val viewState = remember { mutableStateOf(ChatQueryViewState.forKey("", null)) }
    val listState = rememberLazyListState()
    val followTo = remember { mutableStateOf<String?>(null) }
    val reader = remember(graph) { ConversationReader(graph.store) }
    // One gate is shared by every load in this composition, so only the newest read can settle.
    val gate = remember { TokenLoadGate() }
    // Every new filter cancels the previous collection and starts over: it recovers pending
    // requests, shows any cached page at once, then reloads on each stamp.
    LaunchedEffect(filter) {
        // Any pending requests left by an earlier start are picked up again before the first read.
        withContext(Dispatchers.IO) { recoverAssistant(graph); recoverFeedback(graph) }
        val key = filter.cacheKey(graph.databaseName, true)
        // A cached pair holds the stamp it was read at and the page itself. With nothing cached,
        // the last stamp starts at -1.
        val cached = graph.chatPageCache.peek(key)
        viewState.value = ChatQueryViewState.forKey(key, cached?.second)
        val last = Ref.LongRef().apply { element = cached?.first ?: -1L }
        // store.changes is a StateFlow, so this collection does not finish on its own; it ends
        // when the effect is cancelled.
        graph.store.changes.collect(
            LoadChatPageCollector(last, viewState, gate, filter.cursor == null, listState, en, graph, filter, composerDay, reader, followTo),
        )
    }
    val stamp by graph.store.changes.collectAsState()
    // The latest assistant request is read again on IO on every store stamp.
    val request by produceState<AssistantLocal?>(null, stamp) { value = withContext(Dispatchers.IO) { graph.assistant.store.latest() } }
    val rows = viewState.value.page?.rows.orEmpty()
    val feedback = remember { mutableStateOf<Map<String, FeedbackLocal>>(emptyMap()) }
    // Feedback states are loaded only for rows written by "ASSISTANT", and are reloaded when the
    // rows or the stamp change.
    LaunchedEffect(rows, stamp) { feedback.value = graph.feedback.loadStates(rows.filter { it.author == "ASSISTANT" }.map { it.id }) }
    val selected = remember { mutableStateOf<String?>(null) }
    val longPressed = remember { mutableStateOf<String?>(null) }
    val localText = remember { mutableStateOf("") }
    val text = externalDraftText ?: localText.value
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The row renderer is rebuilt only when rows change; rows is passed twice as the constructor
    // expects.
    val rowContent = remember(rows) { ConversationItemContent(rows, ZoneId.systemDefault(), rows, chatViewport, en, composerDay, selected, longPressed, graph, feedback) }
    Column(modifier.padding(vertical = chatViewport.contentVerticalPadDp.dp)) {
        val labels = buildChatFilterLabels(filter.effectiveDay, filter.allDays, en)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("conversation-list"), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Changing the filter restarts the load effect above with the earlier cursor.
            viewState.value.page?.previous?.let { previous ->
                item { TextButton({ filter = filter.pageEarlier(encodeMessagePosition(previous)) }) { Text(if (en) "Earlier messages" else "Ранние сообщения") } }
            }
            if (viewState.value.showInitialLoading) item { Text(if (en) "Reading…" else "Чтение…") }
            if (viewState.value.showEmptyPlaceholder) item { Text(labels.emptyStateText, Modifier.testTag("conversation-empty")) }
            viewState.value.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Rows are keyed by id, and LazyColumn requires keys to be unique within the list.
            items(rows.size, key = { rows[it].id }) { rowContent.invoke(this, it) }
            // The later-messages button appears only while paging back through older messages,
            // that is when a cursor is set.
            viewState.value.page?.next?.takeIf { filter.cursor != null }?.let { next ->
                item { TextButton({ filter = filter.pageNext(encodeMessagePosition(next)) }) { Text(if (en) "Later messages" else "Поздние сообщения") } }
            }
            item(content = ConversationUiLabels.`lambda$58340609`)
        }
        // The request bar is hidden when there is no request or its status is "completed".
        request?.takeIf { it.status != "completed" }?.let { local ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("assistant-request")) {
                Text(requestStatus(local, en), Modifier.weight(1f).testTag("assistant-status"), style = MaterialTheme.typography.labelMedium)
                // && binds tighter than ||, so Cancel shows for the listed statuses or for an
                // "error" whose error is "network".
                if (local.status in setOf("waiting_sync", "sending", "running", "retryable", "interrupted") || local.status == "error" && local.error == "network") {
                    TextButton({ scope.launch { cancelAssistant(graph, local, en, error) } }, Modifier.testTag("assistant-cancel")) { Text(if (en) "Cancel" else "Отменить") }
                }
                if (local.status in AssistantStore.RETRYABLE) {
                    TextButton({ scope.launch { retryAssistant(graph, local, en, error) } }, Modifier.testTag("assistant-retry")) { Text(if (en) "Retry" else "Повторить") }
                }
                // An interrupted request offers Continue only when its error is
                // "awaiting_continue"; any other interruption offers Check.
                if (local.status == "interrupted" && local.error == "awaiting_continue") {
                    TextButton({ scope.launch { resumeAssistant(graph, local, en, error) } }, Modifier.testTag("assistant-resume")) { Text(if (en) "Continue" else "Продолжить") }
                } else if (local.status == "interrupted") {
                    TextButton({ scope.launch { refreshAssistantStatus(graph, local, en, error) } }, Modifier.testTag("assistant-check")) { Text(if (en) "Check" else "Проверить") }
                }
            }
        }
        error.value?.let { Text(it, Modifier.padding(horizontal = 12.dp).testTag("conversation-error"), color = MaterialTheme.colorScheme.error) }
        Row(Modifier.fillMaxWidth().padding(horizontal = chatViewport.composerHorizontalPadDp.dp, vertical = chatViewport.composerVerticalPadDp.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = { updateText(onExternalDraftChange ?: {}, localText, it) },
                modifier = Modifier.weight(1f).testTag("conversation-input"),
                placeholder = { Text(if (en) "Message" else "Сообщение") },
                maxLines = chatViewport.composerMaxLines,
            )
            floatingMic?.invoke()
            // Sending is enabled only when no send is in progress, AssistantStore.valid(text)
            // holds and the latest status is not in ACTIVE; a null request passes that last test.
            // The click time from elapsedRealtime goes to both sendChatMessage and submitChat.
            IconButton(
                onClick = {
                    saving.value = true
                    error.value = null
                    val click = SystemClock.elapsedRealtime()
                    scope.launch {
                        // The draft text is the value captured when the button was clicked.
                        sendChatMessage(en, graph, click, { d, t -> graph.assistant.submitChat(d, t, click) }, composerDay, text, saving,
                            onExternalDraftChange ?: {}, localText, error)
                        // Clearing the follow target makes the next newest page scroll to the end.
                        followTo.value = null
                    }
                },
                enabled = !saving.value && AssistantStore.valid(text) && request?.status !in AssistantStore.ACTIVE,
                modifier = Modifier.size(chatViewport.sendButtonSizeDp.dp).testTag("conversation-send"),
                content = ConversationUiLabels.`lambda$-1430977804`,
            )
        }
    }
    // A selected id opens a dialog with the full text. The failure flag is remembered per id, so
    // it resets for each new message.
    selected.value?.let { id ->
        val failed = remember(id) { mutableStateOf(false) }
        val full by produceState<String?>(null, id) {
            // Cancellation is rethrown to stop the producer, and any other failure sets the flag.
            // A successful load yields its "text" field.
            value = runCatching { withContext(Dispatchers.IO) { ConversationFullLoader(graph, id).invoke(this) } }
                .onFailure { if (it is CancellationException) throw it else failed.value = true }
                .getOrNull()?.optString("text")
        }
        // The dialog shows loading while there is neither text nor a failure.
        val shown = if (failed.value) (if (en) "The message could not be read" else "Не удалось прочитать сообщение") else full
        ExactTextDialog(if (en) "Message" else "Сообщение", shown, loading = shown == null, onDismiss = { selected.value = null })
    }
}

/** The conversation of one day opened from the day review, over the whole window. */
@Composable
internal fun ConversationScreen(graph: PreviewGraph, day: String, date: LocalDate, onClose: () -> Unit) {
    // The all-days choice resets to false whenever a different day is opened.
    var allDays by remember(day) { mutableStateOf(false) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                PageBackTitle(tr("Переписка", "Conversation"), onClose, testTag = "conversation-back")
                // There is no floating mic and no external draft here, so the draft stays in
                // ConversationContent's local state.
                ConversationContent(graph, day, null, Modifier.weight(1f), false, date, allDays, { allDays = it },
                    computeChatViewportSpec(640f, false, 1f), null, null)
            }
        }
    }
}
