/*
 * Builds the weight sheet and the measurement editor on top of PreviewGraph. WeightDetailSheet
 * loads the target's entry off the main thread. It opens MeasurementSheet for that target or for a
 * measurement tapped in the day panel. MeasurementSheet loads a MeasurementEditor and passes it to
 * MeasurementForm once loading succeeds. The form keeps its draft in states keyed on the editor id
 * and hands them all to submitMeasurement on Dispatchers.IO; a save failing with the message
 * stale_editor lets the user load a comparison and save over the current version. Stored
 * measurements also show their comments, which reload on each store change, and a paged list of
 * versions.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The weight sheet: the 30-day chart and, with [showDay], the day's measurements. A tapped
 * measurement, or [target], opens in the measurement editor.
 */
@Composable
internal fun WeightDetailSheet(
    graph: PreviewGraph,
    day: LocalDate,
    showDay: Boolean = true,
    target: String? = null,
    onDismiss: () -> Unit,
) {
    // Keyed on target, so a new target both resets this state and opens the editor at once; a tap
    // in the day panel replaces it with that measurement's id.
    var open by remember(target) { mutableStateOf(target) }
    // Any load failure gives null, and with no target the entry stays null; the history panel is
    // still shown either way.
    val entry by produceState<MeasurementEditor?>(null, target) {
        value = target?.let { runCatching { withContext(Dispatchers.IO) { weightDetailEntry(graph, it) } }.getOrNull() }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp).testTag("weight-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            WeightHistoryPanel(graph, day, entry)
            if (showDay) DayMeasurementsPanel(graph, day) { open = it }
            TextButton(onDismiss, content = closeButtonText)
        }
    }
    // The editor is composed beside the sheet, not inside it, and closing it only clears open,
    // which returns to the sheet. The kind is read from the entry loaded for target, so with no
    // entry it is WEIGHT.
    open?.let { id ->
        MeasurementSheet(graph, id, entry?.observation?.meta?.optString("metric") ?: "WEIGHT", onDismiss = { open = null })
    }
}

/**
 * The measurement editor: value, title, time and note of a weight or water measurement; for a
 * stored one also its comments, versions and the comparison after a stale save. [target] null
 * creates a new measurement of [kind] at [initial].
 */
@Composable
internal fun MeasurementSheet(
    graph: PreviewGraph,
    target: String?,
    kind: String,
    initial: AuthorTime = AuthorTime(Instant.now(), null, ZoneId.systemDefault().id, null, null),
    onDismiss: () -> Unit,
    onSaved: () -> Unit = onDismiss,
) {
    val loaded by produceState<Result<MeasurementEditor>?>(null, target) {
        value = runCatching { withContext(Dispatchers.IO) { loadMeasurement(target, graph, kind, initial) } }
    }
    // Copied into a local val because a delegated property cannot be smart cast, and the null
    // check in the when below needs that.
    val result = loaded
    EntryPage(
        title = if (target == null) tr("Новое измерение", "New measurement") else tr("Измерение", "Measurement"),
        kind = kind,
        busy = false,
        onBack = onDismiss,
        tag = "measurement-editor",
    ) {
        when {
            result == null -> Text(tr("Загрузка…", "Loading…"))
            result.isFailure -> Text(result.exceptionOrNull()?.message ?: "—", color = MaterialTheme.colorScheme.error)
            else -> MeasurementForm(graph, result.getOrThrow(), target == null, onDismiss, onSaved)
        }
    }
}

/**
 * Editing form for one loaded MeasurementEditor. created marks a new measurement: it starts the
 * value field empty and hides the comments and versions sections.
 */
@Composable
private fun MeasurementForm(
    graph: PreviewGraph,
    editor: MeasurementEditor,
    created: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val record = editor.observation.record
    val meta = editor.observation.meta
    val zone = meta.optString("zone", ZoneId.systemDefault().id)
    val start = AuthorTime.at(record.getJSONObject("start"))
    val manual = record.optJSONObject("manual")
    // Every state is keyed on editor.id, so another measurement starts a fresh draft, while a
    // reloaded editor with the same id keeps the typed values. Record and meta are held as JSON
    // text and passed to submitMeasurement together with the fields.
    val initialState = remember(editor.id) { mutableStateOf(record.toString()) }
    val metaState = remember(editor.id) { mutableStateOf(meta.toString()) }
    val replayWhole = remember(editor.id) { mutableStateOf(false) }
    // Comma-joined names of the edited fields; an empty string means nothing was changed and keeps
    // Save disabled.
    val dirty = remember(editor.id) { mutableStateOf("") }
    val number = remember(editor.id) { mutableStateOf(if (created) "" else measurementNumber(editor)?.let { numericText(it) }.orEmpty()) }
    val title = remember(editor.id) { mutableStateOf(manual?.optString("title").orEmpty()) }
    val text = remember(editor.id) { mutableStateOf(manual?.optString("text").orEmpty()) }
    // The stored start is shown as local date-time text in the measurement's own zone, taken from
    // meta and falling back to the device zone.
    val at = remember(editor.id) { mutableStateOf(start.atZone(ZoneId.of(zone)).toLocalDateTime().toString()) }
    val zoneText = remember(editor.id) { mutableStateOf(zone) }
    val offset = remember(editor.id) { mutableStateOf("") }
    val expectedRev = remember(editor.id) { mutableStateOf(editor.rev) }
    val expectedGen = remember(editor.id) { mutableStateOf(editor.generation) }
    val error = remember(editor.id) { mutableStateOf<String?>(null) }
    val stale = remember(editor.id) { mutableStateOf(false) }
    val busy = remember(editor.id) { mutableStateOf(false) }
    val comparison = remember(editor.id) { mutableStateOf<MeasurementComparison?>(null) }
    val history = remember(editor.id) { mutableStateOf(false) }

    // Adds the field name only once: editing value, then time, then value again gives
    // "value,time". The zone and offset fields both count as time.
    fun edit(field: String, state: MutableState<String>, value: String) {
        state.value = value
        dirty.value = (dirty.value.split(',').filter(String::isNotEmpty) + field).distinct().joinToString(",")
    }
    val staleText = tr("Измерение изменилось; сравните его.", "The measurement changed; compare it.")
    // fresh is null for a normal save and is the comparison's retry when saving over a newer
    // version. busy is set before the launch so the Save button disables at once.
    fun save(fresh: MeasurementEditor? = null) {
        busy.value = true
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    submitMeasurement(
                        fresh, graph, editor, true, "put", initialState, metaState, replayWhole, dirty,
                        number, title, text, at, zoneText, offset, expectedRev, expectedGen,
                    )
                }
            }.onSuccess {
                // The queue is nudged only after the save succeeded, and before the caller's
                // onSaved runs.
                graph.enqueue()
                onSaved()
            }.onFailure {
                // Cancellation is rethrown so the coroutine stops. Every other failure becomes a
                // visible error, and only the exact message stale_editor switches to the compare
                // flow.
                if (it is CancellationException) throw it
                stale.value = it.message == "stale_editor"
                error.value = if (stale.value) staleText else it.message ?: it.javaClass.simpleName
            }
            // Cleared after a success or an ordinary failure, so a failed save can be tried again.
            busy.value = false
        }
    }

    // The unit follows the meta metric, or WEIGHT when none is set, and is used both in the value
    // label and in the comparison dialog.
    val unit = DayFormat.unit(meta.optString("metric", "WEIGHT"), english())
    OutlinedTextField(
        value = number.value,
        onValueChange = { edit("value", number, it) },
        label = { Text(if (meta.optString("metric") == "HYDRATION") tr("Вода, $unit", "Water, $unit") else tr("Вес, $unit", "Weight, $unit")) },
        leadingIcon = { FieldIcon(if (meta.optString("metric") == "HYDRATION") EntryField.WATER else EntryField.WEIGHT) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        colors = entryFieldColors(),
        modifier = Modifier.fillMaxWidth().testTag("measurement-value"),
    )
    OutlinedTextField(
        title.value, { edit("title", title, it) }, Modifier.fillMaxWidth().testTag("measurement-title"),
        label = titleText, leadingIcon = titleFieldIcon, singleLine = true, colors = entryFieldColors(),
    )
    OutlinedTextField(
        at.value, { edit("time", at, it) }, Modifier.fillMaxWidth().testTag("measurement-time"),
        label = timeText, leadingIcon = timeFieldIcon, supportingText = timeFormatText, singleLine = true, colors = entryFieldColors(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            zoneText.value, { edit("time", zoneText, it) }, Modifier.weight(1f),
            label = timeZoneText, singleLine = true, colors = entryFieldColors(),
        )
        OutlinedTextField(
            offset.value, { edit("time", offset, it) }, Modifier.weight(1f),
            label = offsetText, singleLine = true, colors = entryFieldColors(),
        )
    }
    OutlinedTextField(
        text.value, { edit("text", text, it) }, Modifier.fillMaxWidth().testTag("measurement-note"),
        label = noteText, leadingIcon = noteFieldIcon, minLines = 2, colors = entryFieldColors(),
    )
    error.value?.let { Text(it, Modifier.testTag("measurement-error"), color = MaterialTheme.colorScheme.error) }
    // Shown only after a stale save; loadComparison fills comparison, and that opens the dialog
    // below.
    if (stale.value) TextButton(
        { scope.launch { runCatching { loadComparison(graph, editor, comparison) }.onFailure { if (it is CancellationException) throw it; error.value = it.message ?: it.javaClass.simpleName } } },
        Modifier.testTag("measurement-compare"),
        content = compareMeasurement,
    )
    Button({ save() }, Modifier.fillMaxWidth().testTag("measurement-save"), enabled = !busy.value && dirty.value.isNotEmpty()) {
        Text(tr("Сохранить", "Save"))
    }
    if (!created) {
        MeasurementComments(graph, editor)
        TextButton({ history.value = !history.value }, Modifier.testTag("measurement-history"), content = measurementHistoryButtonText)
        if (history.value) MeasurementVersions(graph, editor)
    }
    TextButton(onDismiss, content = closeButtonText)

    // Confirming closes the dialog and saves the same draft against compared.retry; dismissing
    // leaves the draft untouched.
    comparison.value?.let { compared ->
        AlertDialog(
            onDismissRequest = { comparison.value = null },
            confirmButton = {
                TextButton({ comparison.value = null; save(compared.retry) }) { Text(tr("Сохранить поверх", "Save over it")) }
            },
            dismissButton = { TextButton({ comparison.value = null }, content = backToDraftButtonText) },
            title = currentMeasurementText,
            text = {
                Column {
                    Text("${measurementNumber(compared.canonical) ?: "—"} $unit · ${compared.canonical.status}")
                    Text(tr("Черновик: ", "Draft: ") + number.value.ifEmpty { "—" } + " $unit")
                    compared.profileWeight?.let { Text(tr("Вес в профиле: ", "Profile weight: ") + numericText(it)) }
                }
            },
        )
    }
}

/** The measurement's comments and the field that adds one. */
@Composable
private fun MeasurementComments(graph: PreviewGraph, editor: MeasurementEditor) {
    val comment = remember(editor.id) { mutableStateOf("") }
    val error = remember(editor.id) { mutableStateOf<String?>(null) }
    val busy = remember(editor.id) { mutableStateOf(false) }
    // The store's change counter is a key of the load below, so comments reload after every store
    // change, including this editor's own new comment.
    val revision by graph.store.changes.collectAsState()
    val comments by produceState(emptyList<String>(), editor.id, revision) {
        // A failed reload keeps the list already shown instead of emptying it.
        value = runCatching { withContext(Dispatchers.IO) { loadComments(graph, editor) } }.getOrDefault(value)
    }
    val scope = rememberCoroutineScope()
    DetailSection(tr("Комментарии", "Comments")) {
        comments.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Row {
            OutlinedTextField(
                comment.value, { comment.value = it }, Modifier.weight(1f).testTag("measurement-comment"),
                placeholder = addCommentText, colors = entryFieldColors(),
            )
            // busy is set before the launch so a second tap is refused while saveComment runs; the
            // text, error and busy states are handed to it.
            IconButton(
                { busy.value = true; scope.launch { saveComment(graph, editor, comment, error, busy) } },
                Modifier.testTag("measurement-comment-send"),
                enabled = !busy.value && comment.value.isNotBlank(),
                content = sendIcon,
            )
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The measurement's versions, newest first, page by page; a tapped version shows its text. */
@Composable
private fun MeasurementVersions(graph: PreviewGraph, editor: MeasurementEditor) {
    // Paging cursor: null loads the newest page, and a page's next value loads the page after it.
    val after = remember(editor.id) { mutableStateOf<Long?>(null) }
    val page by produceState<MeasurementHistoryPage?>(null, editor.id, after.value) {
        // A failed load gives a null page, so the section shows no versions and no paging buttons.
        value = runCatching { withContext(Dispatchers.IO) { measurementHistory(graph, editor, after) } }.getOrNull()
    }
    var full by remember(editor.id) { mutableStateOf<Pair<Long, String?>?>(null) }
    val scope = rememberCoroutineScope()
    DetailSection {
        page?.entries?.forEach { version ->
            TextButton({
                // The tapped revision is loaded off the main thread and its body turned into text
                // with toString(2). Failures other than cancellation are dropped, so no dialog
                // opens.
                scope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) { measurementFull(graph, editor, version.rev) }.let { it.first to it.second?.toString(2) }
                    }.onSuccess { full = it }.onFailure { if (it is CancellationException) throw it }
                }
            }) { Text("${version.rev} · ${version.at} · ${version.value?.let { numericText(it) } ?: "—"}") }
        }
        page?.next?.let { next -> TextButton({ after.value = next }, content = previousVersionsButtonText) }
        // Shown on any page past the first, and jumps straight back to the newest page.
        if (after.value != null) TextButton({ after.value = null }, content = latestVersionsButtonText)
    }
    full?.let { (rev, body) ->
        AlertDialog(
            onDismissRequest = { full = null },
            confirmButton = { TextButton({ full = null }, content = closeButtonText) },
            title = { Text("$rev") },
            text = { Text(body ?: "—") },
        )
    }
}
