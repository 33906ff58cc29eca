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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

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
    saveState: MutableState<Boolean?>,
    visits: ReviewVisits,
    pickerState: MutableState<String?>,
    previewKey: String,
    onCompare: (String, String) -> Unit,
    serverState: MutableState<ReviewEditor?>,
    onSave: (String, JSONObject, Int) -> Unit,
    memoryState: MutableState<List<MemoryHeader>>,
    openLinkState: MutableState<String?>,
    onChat: (() -> Unit)?,
    chatState: MutableState<Boolean>,
    compareState: MutableState<Pair<String, String>?>,
    revState: MutableState<Int?>,
    savedState: MutableState<List<Pair<String, String>>>,
    moodState: MutableState<String?>,
    jumpState: State<Boolean>,
    jumpIndex: Int,
) {
    // safeDrawingPadding keeps the header and the list clear of the system bars and display
    // cutouts.
    Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The leave callback is remembered with writer, scope, draftKey and onLeave as keys, so
        // the header gets the same lambda across recompositions until one of them changes.
        // showEditor and errorText are state holders that are read when the callback runs, so they
        // are not keys.
        ReviewPageHeader(
            date,
            isWide,
            `ReviewScreen$lambda$17`(showEditor),
            remember(
                writer,
                scope,
                draftKey,
                onLeave
            ) {
                {
                    `ReviewScreen$leave`(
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
                // The day summary always comes first, even while the saved day is still loading.
                item {
                    DaySummaryPanel(graph, date)
                }
                // Until editorState yields an editor, one line shows either the current error or a
                // localized loading message.
                if (`ReviewScreen$lambda$5`(editorState) == null) {
                    item {
                        Text(text = (`ReviewScreen$lambda$20`(errorText)
                            ?: tr("Чтение сохранённого дня…", "Reading the saved day…")))
                    }
                }
                // The editor is read once into a local so that the non-null check holds inside the
                // item lambdas below.
                val editor = `ReviewScreen$lambda$5`(editorState)
                if (editor != null) {
                    if (`ReviewScreen$lambda$8`(formState) == null) {
                        // Both branches use the key "author", so the slot keeps its identity and
                        // scroll position when the form appears or disappears.
                        item(key = "author") {
                            `ReviewScreen$lambda$67$0$0$1$0$0$2$0`(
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
                                errorText,
                            )
                        }
                    } else {
                        item(key = "author") {
                            // formState is read inside the item, so this branch is emitted only
                            // when the form is set. checkNotNull throws if the form is cleared
                            // before the item composes.
                            val form = checkNotNull(`ReviewScreen$lambda$8`(formState))
                            Surface(
                                shape = MaterialTheme.shapes.large,
                                color = MaterialTheme.colorScheme.surface,
                                border = BorderStroke(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant
                                )
                            ) {
                                `ReviewScreen$lambda$67$0$0$1$0$0$2$1$0`(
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
                    // The analysis item and the memory links appear only when an analysis is
                    // present.
                    val analysis = `ReviewScreen$lambda$30`(analysisState)
                    if (analysis != null) {
                        item(key = "analysis") {
                            `ReviewScreen$lambda$67$0$0$1$0$0$2$2$0`(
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
                                savedState,
                                showEditor,
                                errorText,
                                moodState,
                            )
                        }
                        if (!`ReviewScreen$lambda$33`(memoryState).isEmpty()) {
                            item(key = "memory-links-header") {
                                Text("Связи с прошлым")
                            }
                            // Each link is keyed as "memory-link-" plus its id. LazyColumn rejects
                            // duplicate keys, so ids must be unique within memoryState.
                            items(
                                items = `ReviewScreen$lambda$33`(memoryState),
                                key = { link: MemoryHeader -> "memory-link-" + link.id },
                            ) { link: MemoryHeader ->
                                Text(link.id)
                            }
                        }
                    }
                    val error = `ReviewScreen$lambda$20`(errorText)
                    if (error != null) {
                        item {
                            Text(
                                text = error,
                                modifier = Modifier.testTag("review-error"),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // Chat goes through the same leave routine as the header. When onChat is null,
                    // it sets chatState to true instead of calling a callback.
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
                                    `ReviewScreen$leave`(
                                        writer,
                                        scope,
                                        showEditor,
                                        draftKey,
                                        errorText,
                                        onChat ?: { `ReviewScreen$lambda$27`(chatState, true) }
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("review-chat"),
                        ) {
                            Text("Чат")
                        }
                    }
                    // The comparison block shows only while serverState holds an editor. Save
                    // passes true as its last argument, unlike the other save paths. The button's
                    // enabled flag is the negation of the value the header receives.
                    val server = `ReviewScreen$lambda$11`(serverState)
                    if (server != null) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    text = "Версия на сервере: " + server.rev,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Button(
                                    onClick = { `ReviewScreen$save`(scope, showEditor, formState, serverState, errorText, graph, writer, previewKey, onSave, saveState, editorState, true) },
                                    enabled = !`ReviewScreen$lambda$17`(showEditor),
                                ) {
                                    Text("Сохранить")
                                }
                            }
                        }
                        // These are two unkeyed items, placed by position: the server's canonical
                        // body and then the local draft body. Either checkNotNull throws if its
                        // value is null while a server version is shown.
                        listOf(
                            "Итог на сервере" to checkNotNull(server.canonicalBody),
                            "Ваш черновик" to checkNotNull(`ReviewScreen$lambda$8`(formState)).body
                        ).forEach { (title, snapshot) ->
                            item {
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = title,
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    // The mood label is looked up by matching "mood" against the
                                    // first element of each reviewMoods pair. A missing or unknown
                                    // mood shows "не выбрано".
                                    val sourceMood =
                                        reviewMoods.firstOrNull { it.first == snapshot.nullable("mood") }
                                    Text("Настроение: " + (sourceMood?.second ?: "не выбрано"))
                                    val bodyText = snapshot.nullable("draft")
                                    Text(
                                        text = (bodyText?.archivePreview() ?: "Текст не задан"),
                                        modifier = Modifier.testTag("comparison-" + title)
                                    )
                                    // The full-text button appears only when a draft text exists.
                                    // It stores the title and text as a pair in compareState.
                                    if (bodyText != null) {
                                        TextButton(onClick = { `ReviewScreen$lambda$15`(compareState, title to bodyText) }) {
                                            Text("Полный текст: " + title)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The trailing 64dp lets the last item scroll above the jump button, which sits
                // over the bottom of the list.
                item {
                    Spacer(Modifier.height(64.dp))
                }
            }
            // The jump button is drawn on top of the list in the same Box. It shows only on wide
            // layouts, once an editor is loaded, and while jumpState is true.
            if (isWide && `ReviewScreen$lambda$5`(editorState) != null && `ReviewScreen$lambda$48`(jumpState)) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    ReviewJump(
                        remember(scope, listState) {
                            { `ReviewScreen$lambda$67$0$0$1$1$0$0`(scope, listState, jumpIndex) }
                        }
                    )
                }
            }
        }
    }
}
