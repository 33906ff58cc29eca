/*
 * Renders the analysis card for a saved review and a panel of the day's totals. The card picks its
 * text from the reply, the working state or the problem state, and shows retry, resume or check
 * buttons by phase. Each of these sends its action through act, which runs it on IO and calls
 * graph.enqueue only when the send returns true. The "again" button hands every state holder to
 * analyze. The day panel keeps a DaySummaryUiState seeded from daySummaryCache. Store changes feed
 * a DaySummaryCollector, and a TokenLoadGate decides whether a finished load may write its result.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The analysis of the saved review: its state, the answer and the actions on the request. */
@Composable
internal fun ReviewAnalysisCard(
    graph: PreviewGraph,
    analysis: ReviewAnalysis,
    editor: ReviewEditor,
    formState: MutableState<ReviewForm?>,
    editorState: MutableState<ReviewEditor?>,
    scope: CoroutineScope,
    writer: ReviewDraftWriter,
    key: String,
    analyzeReview: (ReviewEditor, JSONObject) -> Unit,
    savedAt: MutableState<Long?>,
    comparison: MutableState<ReviewEditor?>,
    assistantBusy: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    dialog: MutableState<String?>,
) {
    val phase = analysis.phase
    val en = english()
    // Runs one action on the request off the main thread, then asks the sync worker to carry it.
    fun act(send: (String) -> Boolean) {
        // Without a request, nothing runs and nothing is enqueued.
        val request = analysis.request ?: return
        scope.launch {
            if (withContext(Dispatchers.IO) { reviewAnalysisAct(send, request) }) graph.enqueue()
        }
    }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp).testTag("review-analysis"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Анализ дня", "Day analysis"), style = MaterialTheme.typography.titleMedium)
            // Reply text wins over phase, so an answer is shown even while the phase reports
            // working.
            when {
                analysis.replyText != null -> ReviewMarkdownPreview(analysis.replyText) { dialog.value = it }
                phase.working -> Text(tr("Идёт анализ…", "Analysing…"), Modifier.testTag("review-analysis-working"))
                phase.problem -> Text(reviewFailedHint(analysis.request?.error, en), color = MaterialTheme.colorScheme.error)
                else -> Text(tr("Анализа пока нет", "No analysis yet"))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val runtime = graph.assistant
                // A phase outside all three sets, such as a working one, gets no request action
                // button.
                if (phase in setOf(ReviewPhase.Failed, ReviewPhase.Rejected, ReviewPhase.OtherError, ReviewPhase.Offline)) {
                    OutlinedButton({ act(ReviewAnalysisRetry(runtime)) }, Modifier.testTag("review-analysis-retry"), content = ReviewAnalysisLabels.`lambda$595858682`)
                }
                if (phase == ReviewPhase.Paused) {
                    OutlinedButton({ act(ReviewAnalysisResume(runtime)) }, Modifier.testTag("review-analysis-resume"), content = ReviewAnalysisLabels.`lambda$309582129`)
                }
                if (phase in setOf(ReviewPhase.Check, ReviewPhase.Unknown, ReviewPhase.CancelUnconfirmed)) {
                    OutlinedButton({ act(ReviewAnalysisCheck(runtime)) }, Modifier.testTag("review-analysis-check"), content = ReviewAnalysisLabels.`lambda$_927275918`)
                }
                // Hidden while analysis works or the assistant is busy. It is enabled only when
                // the draft field of editor.body passes AssistantStore.valid, and a missing draft
                // is checked as an empty string.
                if (!phase.working && !assistantBusy.value) {
                    OutlinedButton(
                        { analyze(graph, scope, busy, formState, editorState, error, writer, key, analyzeReview, savedAt, comparison) },
                        Modifier.testTag("review-analysis-again"),
                        enabled = !busy.value && AssistantStore.valid(editor.body.nullable("draft") ?: ""),
                        content = ReviewAnalysisLabels.`lambda$1778390637`,
                    )
                }
            }
        }
    }
}

/** Reloads the day summary; the returned stamp is the store version the summary was read at. */
internal suspend fun daySummaryPanelLoad(gate: TokenLoadGate, graph: PreviewGraph, day: LocalDate, state: MutableState<DaySummaryUiState>): Long {
    // The stamp is read before loading, so the caller gets the store version at the start, not the
    // end.
    val token = gate.start()
    val stamp = graph.store.changes.value
    state.value = DaySummaryStateMachine.onReloadStart(state.value)
    // On success the new state is built from the day's entry in daySummaryCache, not from the
    // returned totals. On failure, onLoadFailure gets the current state and the exception.
    val next = runCatching { withContext(Dispatchers.IO) { loadDaySummaryTotals(graph, day) } }
        .map { graph.daySummaryCache.peekAnyStamp(day)!!.second }
        .fold({ DaySummaryStateMachine.onLoadSuccess(it) }, { DaySummaryStateMachine.onLoadFailure(state.value, it) })
    // When gate.finish rejects the token, the result is dropped, but the stamp is still returned.
    if (gate.finish(token)) state.value = next
    return stamp
}

/** The day's totals over the review: food, steps and sleep. */
@Composable
internal fun DaySummaryPanel(graph: PreviewGraph, day: LocalDate) {
    // Both the state and the gate are keyed on day, so a new day starts fresh from that day's
    // cached summary, if there is one.
    val state = remember(day) { mutableStateOf(DaySummaryStateMachine.initial(graph.daySummaryCache.peekAnyStamp(day)?.second)) }
    val gate = remember(day) { TokenLoadGate() }
    // Collection restarts when graph or day changes, each time with a new LongRef starting at -1.
    LaunchedEffect(graph, day) {
        graph.store.changes.collect(DaySummaryCollector(Ref.LongRef().apply { element = -1L }, state, gate, graph, day))
    }
    val ui by state
    DetailCard(tr("Итоги дня по данным", "The day in numbers"), Modifier.testTag("review-day-summary")) {
        val totals = ui.summary?.totals
        // Totals are shown whenever present, even if the error flag is set.
        when {
            totals != null -> {
                // Calories are truncated by toInt, so 1999.9 shows as 1999.
                totals.calories?.let { Text(tr("Калории: ", "Calories: ") + it.toInt() + tr(" ккал", " kcal")) }
                totals.steps?.let { Text(tr("Шаги: ", "Steps: ") + it) }
                // Nanoseconds split into whole hours and leftover minutes: 27_000_000_000_000 ns
                // gives 7 h and 450 % 60 = 30 min.
                totals.sleepNanos?.let { Text(tr("Сон: ", "Sleep: ") + (it / 3_600_000_000_000L) + tr(" ч ", " h ") + (it / 60_000_000_000L % 60) + tr(" мин", " min")) }
            }
            ui.error -> Text(tr("Не удалось прочитать итоги дня", "Could not read the day's totals"), color = MaterialTheme.colorScheme.error)
            else -> Text(tr("Чтение…", "Reading…"))
        }
    }
}
