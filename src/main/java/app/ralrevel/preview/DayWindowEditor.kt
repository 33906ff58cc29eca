/*
 * Shows a bottom sheet where the boundaries of one day can be read, edited and saved against a
 * stored version. On open, the loaded version and an editable draft are read on the IO dispatcher.
 * Every field edit goes through persistDraft, which updates the form and writes the draft to the
 * store at once. saveWindow builds a stored body from the draft on top of a base version, enqueues
 * work on g and closes the sheet. A failed save reloads the current local version so it can be
 * compared and saved over as confirmed. One shared saving flag disables the controls while a save
 * runs. History pages are fetched on demand and can be copied back into the draft.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Editor for one day. Most state holders are keyed by day, so switching the day drops the loaded
 * version, draft, error and history. The saving and picking holders are not keyed and carry over
 * to the new day. Every field renders from the draft, and each change to the draft is persisted
 * before any save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DayWindowEditor(g: PreviewGraph, day: LocalDate, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Version loaded when the sheet opens; it is the base of an ordinary save.
    val editor = remember(day) { mutableStateOf<WindowEditor?>(null) }
    // Editable fields. This stays null until loading succeeds, and while it is null the whole form
    // below is hidden, leaving only the header, errors and history.
    val draft = remember(day) { mutableStateOf<BoundaryDraft?>(null) }
    // Set only after a failed save or a Refresh tap. When it is non-null the comparison section
    // appears, and it becomes the base of a confirmed save.
    val canonical = remember(day) { mutableStateOf<WindowEditor?>(null) }
    val error = remember(day) { mutableStateOf<String?>(null) }
    // Not keyed by day, so a save still running keeps the controls locked even if the day changes
    // meanwhile.
    val saving = remember { mutableStateOf(false) }
    val drafts = remember(day) { mutableStateOf<List<Pair<Long, JSONObject>>>(emptyList()) }
    // Starts at Long.MAX_VALUE for the first page. It is keyed by day, so each day starts from
    // the first page again.
    val olderCursor = remember(day) { mutableStateOf(Long.MAX_VALUE) }
    // Runs once per day value and is cancelled when the day changes or the sheet leaves
    // composition. When the third loaded value is true, the editor and draft are still applied and
    // only a warning is added, so stored bounds can be corrected.
    LaunchedEffect(day) {
        try {
            val loaded = withContext(Dispatchers.IO) { dayWindowPair(g, day) }
            editor.value = loaded.first
            draft.value = loaded.second
            if (loaded.third) {
                error.value = "Не удалось определить окно. Показаны сохранённые поля для исправления границ."
            }
        } catch (source: CancellationException) {
            throw source
        } catch (_: Exception) {
            error.value = "Не удалось прочитать границы. Сохранённые данные не изменены."
        }
    }
    // Unlike the other holders here, this survives configuration changes, so the exact-time fields
    // stay open after a rotation.
    val advanced = rememberSaveable(day) { mutableStateOf(false) }
    // Which bound the clock picker edits, "start" or "end"; null keeps the picker closed.
    val picking = remember { mutableStateOf<String?>(null) }
    // Refusing sheet state changes while saving keeps the sheet from being swiped away mid-save.
    // onDismissRequest below is gated on the same flag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true) { !saving.value }
    ModalBottomSheet(
        onDismissRequest = {
            if (!saving.value) {
                onDismiss()
            }
        },
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background,
    ) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .testTag("window-editor"),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "Границы дня",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            item {
                Text(
                    tr(
                        "Автоматически определяется по первой основной сессии сна. Безопасное зажигание берёт начало сегодняшнего сна; без сна применится настраиваемый переход.",
                        "Determined automatically by the actual start of the main sleep session. Without sleep, the morning rollover from the settings applies for now.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            draft.value?.let {
                // Manual mode chooses the explanatory text below and also decides whether the
                // revert-to-automatic button is offered.
                val manual = it.mode == "manual"
                item {
                    Text(
                        tr(
                            if (manual) "Границы этого дня уточнены вручную." else "До появления следующего основного сна используем утренний переход из настроек. Границы можно уточнить вручную.",
                            if (manual) "The boundaries of this day were set by hand." else "Until the next main sleep arrives the morning rollover from the settings is used. The boundaries can be set by hand.",
                        ),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                item {
                    // Tapping the field does not edit text; it sets picking so the clock picker at
                    // the end of this function opens for this bound.
                    BoundaryField(
                        tr("Начало дня", "Start of the day"),
                        it.start,
                        !saving.value,
                        "window-start",
                    ) { picking.value = "start" }
                }
                item {
                    BoundaryField(
                        tr("Начало следующего дня", "Start of the next day"),
                        it.end,
                        !saving.value,
                        "window-end",
                    ) { picking.value = "end" }
                }
                item {
                    TextButton(
                        onClick = { advanced.value = !advanced.value },
                        enabled = !saving.value,
                        modifier = Modifier.testTag("window-exact"),
                    ) {
                        Text("Точное время")
                    }
                }
                // Raw text fields for the same draft. Editing start or end here switches the mode
                // to manual, while zone and offset edits keep the current mode. Each keystroke is
                // written to the store through persistDraft.
                if (advanced.value) {
                    item {
                        OutlinedTextField(
                            value = it.zone,
                            onValueChange = { value -> persistDraft(saving, draft, g, error, it.copy(zone = value)) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("window-zone"),
                            enabled = !saving.value,
                            label = { Text("Часовой пояс") },
                            singleLine = true,
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = it.start,
                            onValueChange = { value -> persistDraft(saving, draft, g, error, it.copy(start = value, mode = "manual")) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("window-start"),
                            enabled = !saving.value,
                            label = { Text("Начало ИИИИ-ММ-ДДThh:mm") },
                            singleLine = true,
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = it.start_offset,
                            onValueChange = { value -> persistDraft(saving, draft, g, error, it.copy(start_offset = value)) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                            label = { Text("Смещение начала") },
                            singleLine = true,
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = it.end,
                            onValueChange = { value -> persistDraft(saving, draft, g, error, it.copy(end = value, mode = "manual")) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("window-end"),
                            enabled = !saving.value,
                            label = { Text("Конец ИИИИ-ММ-ДДThh:mm") },
                            singleLine = true,
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = it.end_offset,
                            onValueChange = { value -> persistDraft(saving, draft, g, error, it.copy(end_offset = value)) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                            label = { Text("Смещение конца") },
                            singleLine = true,
                        )
                    }
                    item {
                        HorizontalDivider()
                    }
                }
                item {
                    Text(
                        tr("Пояс: ", "Zone: ") + it.zone + tr(
                            ". Записи и комментарии остаются на своих исходных временах.",
                            ". Entries and comments keep their original times.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item {
                    // Saves against the version loaded on open; the last argument false selects
                    // editor rather than canonical as the base.
                    Button(
                        onClick = {
                            saveWindow(scope, saving, draft, canonical, editor, error, g, onDismiss, day, false)
                        },
                        enabled = !saving.value,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("window-save"),
                    ) {
                        Text(tr(if (saving.value) "Сохранение…" else "Применить", if (saving.value) "Saving…" else "Apply"))
                    }
                }
                if (manual) {
                    item {
                        // persistDraft sets draft.value synchronously, so the saveWindow call
                        // right after already reads the automatic mode. In that mode the stored
                        // start and end are kept from the base body, and only mode and zone are
                        // replaced.
                        TextButton(
                            onClick = {
                                persistDraft(saving, draft, g, error, it.copy(mode = "automatic"))
                                saveWindow(scope, saving, draft, canonical, editor, error, g, onDismiss, day, false)
                            },
                            enabled = !saving.value,
                            modifier = Modifier.testTag("window-mode-automatic"),
                        ) { Text("Вернуть автоматическое определение") }
                    }
                }
            }
            error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            val canonicalEditor = canonical.value
            // Comparison section, present only after a failed save or a Refresh. It shows the
            // current local rev, generation and status next to its stored bounds.
            if (canonicalEditor != null) {
                item {
                    DetailSection("Сверка версий") {
                        Text(
                            "Актуальная локальная версия ${canonicalEditor.rev}/${canonicalEditor.generation}: ${canonicalEditor.status}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        val body = canonicalEditor.body
                        val start = body.getJSONObject("start")
                        val end = body.getJSONObject("end")
                        Text(
                            "${start} — ${end} · ${body.getString("zone")} · ${body.optString("mode", "imported")}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Replaces the canonical version. A different rev re-keys the
                                    // separate server read below.
                                    canonical.value = withContext(Dispatchers.IO) { dayWindowLoad(g, day) }
                                }
                            },
                            enabled = !saving.value,
                        ) { Text("Обновить") }
                        // A confirmed save builds on the canonical version shown here instead of
                        // the one loaded on open.
                        Button(
                            onClick = {
                                saveWindow(scope, saving, draft, canonical, editor, error, g, onDismiss, day, true)
                            },
                            enabled = !saving.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Сохранить как подтверждённую версию")
                        }
                    }
                }
                item {
                    DetailSection("Серверная версия отдельно") {
                        // Keyed by the canonical rev, so the read repeats only when that rev
                        // changes. runBlocking holds composition on this frame until the IO read
                        // returns.
                        val authoritative = remember(canonicalEditor.rev) { runBlocking(Dispatchers.IO) { canonicalDayWindow(g, day) } }
                        Text(authoritative.body.toString(), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item {
                TextButton(
                    onClick = {
                        scope.launch {
                            try {
                                // The MutableState itself is passed, so the query sees whatever
                                // cursor the older-versions button last set. The first page uses
                                // Long.MAX_VALUE.
                                drafts.value = withContext(Dispatchers.IO) { dayWindowHistoryQuery(g, day, olderCursor) }
                            } catch (read: CancellationException) {
                                throw read
                            } catch (_: Exception) {
                                error.value = "Не удалось прочитать сохранённые версии."
                            }
                        }
                    },
                    enabled = !saving.value,
                ) { Text("Показать сохранённые версии") }
            }
            // Each stored version shows its rev, mode (defaulting to "imported" when absent) and
            // its bounds converted into the version's own zone.
            drafts.value.forEach { (rev, body) ->
                item {
                    DetailSection {
                        Text(
                            "Версия $rev · ${body.optString("mode", "imported")} · ${body.getString("zone")}",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        val zone = ZoneId.of(body.getString("zone"))
                        val start = AuthorTime.at(body.getJSONObject("start"))
                        val end = AuthorTime.at(body.getJSONObject("end"))
                        Text(
                            "${start.atZone(zone)} — ${end.atZone(zone)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Copies a stored version into the draft as manual bounds. Each bound
                        // becomes the local date-time in the stored zone plus that zone's offset
                        // at that moment, so the offsets match the zone rules. Nothing happens
                        // while no draft is loaded.
                        TextButton(
                            onClick = {
                                draft.value?.let { current ->
                                    persistDraft(saving, draft, g, error, current.copy(
                                        start = start.atZone(zone).toLocalDateTime().toString(),
                                        end = end.atZone(zone).toLocalDateTime().toString(),
                                        zone = zone.id,
                                        start_offset = zone.rules.getOffset(start).toString(),
                                        end_offset = zone.rules.getOffset(end).toString(),
                                        mode = "manual",
                                    ))
                                }
                            },
                            enabled = !saving.value,
                        ) { Text("Восстановить поля") }
                    }
                }
            }
            // A page of exactly 32 entries is taken as possibly having more. The button moves the
            // cursor to the last entry's rev and empties the list. The older page then loads on
            // the next tap of the show-versions button above.
            if (drafts.value.size == 32) {
                item {
                    TextButton(
                        onClick = { olderCursor.value = drafts.value.last().first; drafts.value = emptyList() },
                        enabled = !saving.value,
                    ) { Text("Показать более старые версии") }
                }
            }
        }
    }
    picking.value?.let { field ->
        val current = draft.value
        if (current != null) {
            // Invalid zone text falls back to the system zone and unparseable bound text falls
            // back to the current instant, so the picker always opens with a value.
            val zone = runCatching { ZoneId.of(current.zone) }.getOrDefault(ZoneId.systemDefault())
            val instant = runCatching {
                LocalDateTime.parse(if (field == "start") current.start else current.end)
                    .atZone(zone).toInstant()
            }.getOrDefault(Instant.now())
            AuthorClockPicker(instant, zone.id, { picking.value = null }) { selected ->
                val offset = zone.rules.getOffset(selected).toString()
                val next = if (field == "start") {
                    current.copy(start = selected.toString(), start_offset = offset, mode = "manual")
                } else {
                    current.copy(end = selected.toString(), end_offset = offset, mode = "manual")
                }
                persistDraft(saving, draft, g, error, next)
                // Closes the picker only after the new bound has been applied to the draft.
                picking.value = null
            }
        }
    }
}

/**
 * Applies one draft change to the form state and writes it through DayWindowStore. Every edit path
 * in the editor calls it, including the picker, text fields, history restore and revert. A failed
 * write only sets an error message and leaves the edit in the form.
 */
private fun persistDraft(
    saving: MutableState<Boolean>,
    draft: MutableState<BoundaryDraft?>,
    graph: PreviewGraph,
    error: MutableState<String?>,
    next: BoundaryDraft,
) {
    // Edits are dropped while a save runs, so the draft being saved cannot change under it.
    if (saving.value) {
        return
    }
    // The form state is updated before the write, so a failed write still leaves the edit visible,
    // as the error message promises.
    draft.value = next
    try {
        // Blocks the calling thread until the store write on the IO dispatcher finishes; the
        // callers are UI callbacks.
        runBlocking(Dispatchers.IO) {
            DayWindowStore(graph.store).persistDraft(next)
        }
    } catch (source: CancellationException) {
        throw source
    } catch (_: Exception) {
        error.value = "Не удалось сохранить черновик. Он остаётся в форме."
    }
}

/**
 * Saves the draft over a base version, with confirmed choosing between the version loaded on open
 * and the reloaded canonical one. saving is raised before the coroutine starts and lowered in
 * finally, so the controls stay locked for the whole save.
 */
private fun saveWindow(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    draft: MutableState<BoundaryDraft?>,
    canonical: MutableState<WindowEditor?>,
    editor: MutableState<WindowEditor?>,
    error: MutableState<String?>,
    graph: PreviewGraph,
    onDismiss: () -> Unit,
    date: LocalDate,
    confirmed: Boolean,
) {
    // A second tap while the first save is pending returns here, because saving is set
    // synchronously below before the coroutine starts.
    if (saving.value) {
        return
    }
    val current = draft.value ?: return
    // If the draft or the chosen base is null, the call returns with no message and saving stays
    // false.
    val base = (if (confirmed) canonical.value else editor.value) ?: return
    saving.value = true
    error.value = null
    scope.launch {
        // Builds the stored body from the base version, overriding mode, zone and resolved bounds.
        fun body(d: BoundaryDraft, resolved: Pair<Instant, Instant>?, e: WindowEditor): JSONObject {
            // The base body is copied through its string form, so the base version's own
            // JSONObject is not changed. mode and zone are always overwritten, while start and end
            // are replaced only for manual bounds.
            val result = JSONObject(e.body.toString()).put("mode", d.mode).put("zone", d.zone)
            if (resolved != null) {
                val (start, end) = resolved
                result.put("start", instant(start))
                result.put("end", instant(end))
            }
            return result
        }
        try {
            // Manual bounds are resolved from local text, zone and offset. require throws
            // IllegalArgumentException when the end is not after the start, for example two equal
            // times. The catch below turns its message into the error text.
            val resolved = if (current.mode == "manual") {
                val start = AuthorTime.resolve(current.start, current.zone, current.start_offset)
                val end = AuthorTime.resolve(current.end, current.zone, current.end_offset)
                require(end > start) { "Конец должен быть позже начала" }
                start to end
            } else {
                null
            }
            withContext(Dispatchers.IO) {
                DayWindowStore(graph.store).save(base, body(current, resolved, base), confirmed)
            }
            // Work is enqueued and the sheet closed only after the store write returned without
            // throwing.
            graph.enqueue()
            onDismiss()
        } catch (source: CancellationException) {
            throw source
        } catch (source: Exception) {
            // After a failure, the current local version is reloaded into canonical, which reveals
            // the comparison section and its confirmed save. If this reload also fails, canonical
            // keeps its previous value.
            try {
                canonical.value = withContext(Dispatchers.IO) { dayWindowLoad(graph, date) }
            } catch (reload: CancellationException) {
                throw reload
            } catch (_: Exception) {
                // The reload is best effort; the save error below is still shown.
            }
            // The exception message is cut to 180 characters so a long message stays readable in
            // the form.
            error.value = "Не сохранено: ${source.message?.take(180)}. Ваш черновик сохранён. Сравните актуальную версию перед повтором."
        } finally {
            // Runs on success, failure and cancellation alike, so the controls always unlock.
            saving.value = false
        }
    }
}

/**
 * Shows one bound as separate date and time buttons that open the picker.
 */
@Composable
private fun BoundaryField(
    label: String,
    value: String,
    enabled: Boolean,
    tag: String,
    onPick: () -> Unit,
) {
    // Text that does not parse as an ISO local date-time gives null for both parts. Otherwise the
    // date is shown as day.month.year and the time as hours:minutes, so a value ending in T07:05
    // shows 07:05.
    val time = runCatching { LocalDateTime.parse(value) }.getOrNull()
    app.ralrevel.preview.DateTimeButtons(
        label,
        time?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
        time?.format(DateTimeFormatter.ofPattern("HH:mm")),
        enabled,
        tag,
        null,
        onPick,
    )
}
