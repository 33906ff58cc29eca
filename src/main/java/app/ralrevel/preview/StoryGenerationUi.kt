/*
 * Renders a card where the user picks a week, month or year, steps between periods and asks for a
 * story for the chosen one. It also shows the status and actions of the newest story job. One
 * effect first runs recoverStories off the main thread, then bumps a tick once a second. A second
 * effect, keyed on store changes, the tick and the selection, reloads recent jobs and delivered
 * ids. It then has FreshnessCard.refresh publish freshness through a FreshnessPublisher whose two
 * callbacks fill local state. versionOf finds the saved report versions for a period by its
 * computed day range.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Day, month and four-digit year joined by dots, used for every date range the card shows.
 */
private val dayFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Thin wrapper over GoalFormat.periodName, shared by the period chips and the job header line.
 */
internal fun storyPeriod(period: String, en: Boolean): String = GoalFormat.periodName(period, en)

/**
 * When initialStart is null, the start defaults to StoryPeriods.lastComplete for initialPeriod as
 * of today. onOpen receives the finished job's report value.
 */
@Composable
fun StoryGenerationCard(
    g: PreviewGraph,
    en: Boolean,
    initialPeriod: String = "WEEK",
    initialStart: LocalDate? = null,
    onOpen: (String) -> Unit,
) {
    val changes by g.store.changes.collectAsState()
    // The state holder is kept, not just its value, because startStoryGeneration receives
    // periodState itself.
    val periodState = rememberSaveable { mutableStateOf(initialPeriod) }
    var period by periodState
    var start by rememberSaveable {
        // Start is saved as an ISO string so rememberSaveable can keep it. Each recomposition
        // parses it back into startDate.
        mutableStateOf((initialStart ?: StoryPeriods.lastComplete(initialPeriod, LocalDate.now())).toString())
    }
    // Jobs and delivered ids are not saveable. The polling effect refills them after recreation.
    var jobs by remember { mutableStateOf<List<StoryJobLocal>>(emptyList()) }
    var delivered by remember { mutableStateOf<Set<String>>(emptySet()) }
    var feedbackContext by remember { mutableStateOf<FeedbackContext?>(null) }
    var freshnessPresentation by remember { mutableStateOf<FreshnessPresentation?>(null) }
    // Remembered so that a single publisher lives for the whole composition. Its callbacks write
    // feedbackContext and freshnessPresentation, which FreshnessCard.shown reads.
    val publisher = remember {
        FreshnessPublisher(
            { feedbackContext = it },
            { freshnessPresentation = it },
        )
    }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // A non-null id opens the confirmation dialog at the end of the card.
    var retryTarget by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Read on every recomposition, so period limits follow the current day.
    val now = LocalDate.now()
    val startDate = LocalDate.parse(start)
    val range = StoryPeriods.of(period, startDate)
    // Keyed on Unit, so it starts once when the card enters composition. Recovery finishes before
    // ticking begins, and leaving composition cancels the endless loop.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { recoverStories(g) }
        // Re-read jobs and freshness once a second.
        while (true) { delay(1000); tick++ }
    }
    // Any key change cancels the running pass and starts a new one. Period and start are copied
    // first, so the freshness lookup uses the selection this pass was launched for.
    LaunchedEffect(changes, tick, period, start) {
        val activePeriod = period
        val activeStart = start
        val list = withContext(Dispatchers.IO) { loadRecentStories(g) }
        // A null load keeps the previously shown jobs instead of clearing them.
        if (list != null) {
            jobs = list.first
            delivered = list.second
        }
        FreshnessCard.refresh(
            publisher,
            activePeriod,
            activeStart,
            { g.stories.current() },
            { versionOf(g, activePeriod, activeStart) },
            { g.freshness.observe(it) },
        )
    }
    // The card treats a non-null header as an existing story for the current selection. That adds
    // the note and freshness line and relabels the create button.
    val shown = FreshnessCard.shown(freshnessPresentation, FreshnessSelection(feedbackContext, period, start))
    val header = shown?.header
    val freshness = shown?.view ?: FreshnessView.None
    // Any active job disables creation, whichever period it belongs to.
    val active = jobs.firstOrNull { it.active }
    Card(
        Modifier.fillMaxWidth().testTag("story-generate"),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (en) "Create a story" else "Создать историю", style = MaterialTheme.typography.titleMedium)
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Choosing a period resets start to that period's last complete range relative to
                // now and clears any message.
                for (option in listOf("WEEK", "MONTH", "YEAR")) {
                    FilterChip(
                        selected = period == option,
                        onClick = {
                            period = option
                            start = StoryPeriods.lastComplete(option, now).toString()
                            message = null
                        },
                        label = { Text(storyPeriod(option, en), maxLines = 1) },
                        modifier = Modifier.testTag("story-period-$option"),
                    )
                }
            }
            Text(
                "${range.start.format(dayFormat)} — ${range.end.format(dayFormat)}",
                modifier = Modifier.testTag("story-range"),
                style = MaterialTheme.typography.titleMedium,
            )
            // The comparison range comes from the same StoryPeriods range, as the previous start
            // and end.
            Text(
                (if (en) "Compared with " else "Сравнение с ") +
                    "${range.previousStart.format(dayFormat)} — ${range.previousEnd.format(dayFormat)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The earlier step is always enabled. The later step is enabled only when
            // StoryPeriods.requestable accepts the shifted start.
            OutlinedButton(
                onClick = { start = StoryPeriods.shift(period, startDate, -1).toString(); message = null },
                Modifier.fillMaxWidth().testTag("story-previous-period"),
            ) { Text(if (en) "‹ Earlier period" else "‹ Предыдущий период") }
            val next = StoryPeriods.shift(period, startDate, 1)
            val nextAllowed = StoryPeriods.requestable(period, next, now)
            OutlinedButton(
                onClick = { start = next.toString(); message = null },
                Modifier.fillMaxWidth().testTag("story-next-period"),
                enabled = nextAllowed,
            ) { Text(if (en) "Later period ›" else "Следующий период ›") }
            if (header != null) {
                Text(
                    if (en) "A story for this period exists; a new version keeps the previous one"
                    else "История за этот период уже есть; новая версия сохранит прежнюю",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (header != null) {
                val text = storyFreshnessText(freshness, en)
                if (text != null) {
                    Text(
                        text,
                        modifier = Modifier.fillMaxWidth().testTag("story-freshness"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // A manual recheck is offered only after a failed freshness check. Period and start
            // are captured at click time.
            if (header != null && freshness == FreshnessView.Failed) {
                OutlinedButton(
                    onClick = {
                        val checkPeriod = period
                        val checkStart = start
                        scope.launch { refreshFreshnessCard(publisher, checkPeriod, checkStart, g) }
                    },
                    Modifier.fillMaxWidth().testTag("story-freshness-retry"),
                ) { Text(if (en) "Check again" else "Проверить снова") }
            }
            // Creation needs no active job and a requestable period for the selected start.
            val canCreate = active == null && StoryPeriods.requestable(period, startDate, now)
            Button(
                onClick = {
                    message = null
                    scope.launch { startStoryGeneration(g, startDate, periodState, en, messageState) }
                },
                Modifier.fillMaxWidth().testTag("story-create"),
                enabled = canCreate,
            ) {
                Text(
                    when {
                        header != null -> if (en) "Update the story" else "Обновить историю"
                        else -> if (en) "Create the story" else "Создать историю"
                    },
                )
            }
            message?.let {
                Text(it, modifier = Modifier.testTag("story-message"))
            }

            // The first job is shown even when it is not active, so a finished or failed job stays
            // visible with its actions.
            val visible = jobs.firstOrNull()
            if (visible != null) {
                HorizontalDivider()
                Text("${storyPeriod(visible.period, en)} · ${LocalDate.parse(visible.start).format(dayFormat)} — ${LocalDate.parse(visible.end).format(dayFormat)}",
                    style = MaterialTheme.typography.labelLarge)
                val isDelivered = delivered.contains(visible.id)
                Text(
                    storyJobStatusText(visible, isDelivered, en),
                    modifier = Modifier.testTag("story-job-status"),
                )
                // Checking total > 0 keeps the prepared/total division from running with a zero
                // total.
                if (visible.status == "preparing" && visible.total > 0) {
                    LinearProgressIndicator(
                        progress = { visible.prepared.toFloat() / visible.total },
                        modifier = Modifier.fillMaxWidth().testTag("story-progress"),
                    )
                }
                // Cancel is hidden while a job is in the sending status.
                if (visible.active && visible.status != "sending") {
                    OutlinedButton(
                        onClick = { g.stories.cancel(visible.id) },
                        Modifier.fillMaxWidth().testTag("story-cancel"),
                    ) { Text(if (en) "Cancel" else "Отменить") }
                }
                // Opening needs all three: completed status, a delivered id and a non-null report.
                if (visible.status == "completed" && isDelivered && visible.report != null) {
                    Button(
                        onClick = { onOpen(visible.report) },
                        Modifier.fillMaxWidth().testTag("story-open-new"),
                    ) { Text(if (en) "Open the story" else "Открыть историю") }
                }
                // A retryable job retries directly with false. An unknown outcome goes through the
                // dialog and retries with true.
                if (visible.status == "retryable") {
                    Button(
                        onClick = { g.stories.retry(visible.id, false) },
                        Modifier.fillMaxWidth().testTag("story-retry"),
                    ) { Text(if (en) "Retry" else "Повторить") }
                }
                // When the outcome is unknown, retrying needs confirmation because the earlier
                // request may already have been charged.
                if (visible.status == "unknown") {
                    OutlinedButton(
                        onClick = { retryTarget = visible.id },
                        Modifier.fillMaxWidth().testTag("story-retry-unknown"),
                    ) { Text(if (en) "Retry anyway…" else "Повторить всё равно…") }
                    OutlinedButton(
                        onClick = { g.stories.cancel(visible.id) },
                        Modifier.fillMaxWidth().testTag("story-cancel"),
                    ) { Text(if (en) "Cancel" else "Отменить") }
                }
                // StoryJobStore decides from status and error whether resend and check apply. Both
                // buttons can appear together.
                if (StoryJobStore.canResend(visible.status, visible.error)) {
                    Button(
                        // Resending writes the job row in a transaction, which the store refuses on the main thread.
                        onClick = { scope.launch(Dispatchers.IO) { g.stories.resend(visible.id) } },
                        Modifier.fillMaxWidth().testTag("story-resend"),
                    ) { Text(if (en) "Send again" else "Отправить снова") }
                }
                if (StoryJobStore.canCheck(visible.status, visible.error)) {
                    OutlinedButton(
                        onClick = { g.stories.check(visible.id) },
                        Modifier.fillMaxWidth().testTag("story-check"),
                    ) { Text(if (en) "Check the status" else "Проверить состояние") }
                }
            }
        }
    }
    // Both dismissing and Keep only clear retryTarget. Only the confirm button calls retry with
    // true, and then it closes the dialog.
    retryTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { retryTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        g.stories.retry(target, true)
                        retryTarget = null
                    },
                    modifier = Modifier.testTag("story-retry-confirm"),
                ) { Text(if (en) "Retry" else "Повторить") }
            },
            dismissButton = {
                TextButton(onClick = { retryTarget = null }) {
                    Text(if (en) "Keep" else "Не повторять")
                }
            },
            title = { Text(if (en) "Retry with an unknown outcome?" else "Повторить при неизвестном исходе?") },
            text = {
                Text(
                    if (en) "The previous request may have been accepted and charged. A retry starts a new paid attempt."
                    else "Прежний запрос мог быть принят и оплачен. Повтор начнёт новую платную попытку.",
                )
            },
        )
    }
}

/**
 * Turns start into its full period range through StoryPeriods.of, then filters saved report
 * versions by period and start/end days. Returns the first version, or null when there is none.
 */
internal fun versionOf(graph: PreviewGraph, period: String, start: String): StoryHeader? {
    val range = StoryPeriods.of(period, LocalDate.parse(start))
    return SavedReportReader(graph.store)
        .versions(json("period" to period, "startDay" to range.start.toString(), "endDay" to range.end.toString()))
        .firstOrNull()
}
