/*
 * Builds a full-screen diagnostics dialog that exports two JSON files and runs a local diary
 * check. Each export button opens the system create-document picker. The picker result goes to
 * write, which builds the text on the IO dispatcher, saves it and then shows a success or error
 * line. The check button starts runDiagnosticsCheck in the screen's coroutine scope. That job
 * reports through the shared phase, report, checkFailed and checking states, which the card below
 * the button reads back. diagnosticsJson turns one DayView into the exported day document, keeping
 * only records whose origin is not "USER".
 */
package app.ralrevel.preview

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The button labels, one shared lambda each.
private val sourcesLabel: @Composable RowScope.() -> Unit = { Text(text = tr("Сохранить диагностику источников", "Save the source diagnostics")) }
private val errorsLabel: @Composable RowScope.() -> Unit = { Text(text = tr("Сохранить журнал ошибок", "Save the error journal")) }
private val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = tr("Остановить проверку", "Stop the check")) }
private val backupLabel: @Composable RowScope.() -> Unit = { Text(text = tr("Резервная копия", "Backup copy")) }

/**
 * Holds all its state in remember blocks, so the message, the check report and the running job are
 * lost when the dialog leaves composition, and a new opening starts empty.
 */
@Composable
fun DiagnosticsScreen(
    graph: PreviewGraph,
    date: LocalDate,
    view: DayView?,
    onBackup: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val english = english()
    // The last export result text. It stays null until the first export finishes, and the message
    // line is hidden while it is null.
    val message = remember { mutableStateOf<String?>(null) }
    // Chooses the colour of the message line: true gives the error colour, false the primary
    // colour.
    val failed = remember { mutableStateOf(false) }
    // True while a diary check runs. It disables the check button and shows the progress bar, the
    // phase label and the stop button.
    val checking = remember { mutableStateOf(false) }
    // The check's current step as a plain key. The initial empty string falls to the else branch
    // of the phase label below.
    val phase = remember { mutableStateOf("") }
    val checkFailed = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf<LocalCheckReport?>(null) }
    // The handle of the running check, kept so the stop button can cancel it.
    val checkJob = remember { mutableStateOf<Job?>(null) }
    val status by graph.collectors.status.collectAsState()
    // Keyed on status, so the issue list is fetched again each time the collector status changes.
    // Any exception from issues() is replaced by an empty list, which shows the "no remarks" text.
    val issues by produceState(initialValue = emptyList<String>(), status) {
        value = runCatching { graph.collectors.issues() }.getOrDefault(emptyList())
    }
    // The picker callback runs later, when the document has been created. Reading viewState.value
    // at that point gets the DayView from the latest composition rather than the one first
    // captured.
    val viewState = rememberUpdatedState(view)
    val successMessage = tr(
        "Диагностика сохранена: записи источников и измерения выбранного дня, без заметок и фото.",
        "Diagnostics saved: source records and measurements of the selected day, without notes and photos.",
    )
    val errorMessage = tr("Не удалось сохранить диагностику.", "The diagnostics could not be saved.")
    val logSaved = tr(
        "Журнал ошибок сохранён. Фото и содержимое дневника в него не входят.",
        "The error journal is saved. Photos and diary content are not in it.",
    )
    val logRefused = tr("Не удалось сохранить журнал ошибок.", "The error journal could not be saved.")
    // The checkNotNull runs inside text() in write's try block. If view is null when the file is
    // chosen, the IllegalStateException becomes errorMessage and no file content is written.
    val sourcesPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        write(
            scope,
            context,
            message,
            failed,
            uri,
            { diagnosticsJson(graph, date, checkNotNull(viewState.value)) },
            successMessage,
            errorMessage,
        )
    }
    // Same flow as the sources export, but the content comes from loadCrashJournal with its own
    // success and failure texts.
    val errorsPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        write(scope, context, message, failed, uri, { loadCrashJournal(context) }, logSaved, logRefused)
    }
    // The dialog is drawn edge to edge, without platform width or window insets. The inner
    // Column's safeDrawingPadding keeps the content clear of the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                ScreenTopBar(
                    title = tr("Диагностика", "Diagnostics"),
                    onBack = onClose,
                    testTag = "diagnostics-back",
                )
                // weight(1f) gives this Column the space left under the top bar, so only the body
                // scrolls while the top bar stays in place.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                        .testTag("diagnostics-page"),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        tr(
                            "Сохранение в файл на телефоне",
                            "Saving to a file on the phone",
                        ),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The suggested file name carries the selected date as LocalDate.toString
                    // writes it, for example "ralrevel-diagnostics-2024-03-05.json". The user can
                    // still change it in the picker.
                    OutlinedButton(
                        onClick = { sourcesPicker.launch("ralrevel-diagnostics-$date.json") },
                        modifier = Modifier.fillMaxWidth().testTag("diagnostics-sources"),
                    ) {
                        sourcesLabel()
                    }
                    // The error journal always suggests the same file name, since its content does
                    // not depend on the selected day.
                    OutlinedButton(
                        onClick = { errorsPicker.launch("ralrevel-errors.json") },
                        modifier = Modifier.fillMaxWidth().testTag("diagnostics-errors"),
                    ) {
                        errorsLabel()
                    }
                    Text(
                        tr(
                            "Диагностика содержит записи здоровья, телефона, компьютера и календаря выбранного дня. Журнал ошибок — технические отчёты о работе приложения.",
                            "The diagnostics hold the health, phone, computer and calendar records of the selected day. The error journal holds technical reports about the app.",
                        ),
                    )
                    // Shows only the latest export result. A later export overwrites both the text
                    // and its colour.
                    message.value?.let { result ->
                        Text(
                            result,
                            modifier = Modifier.testTag("diagnostics-message"),
                            color = if (failed.value) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.primary
                            },
                        )
                    }
                    DetailCard(tr("Состояние сбора данных", "Data collection status")) {
                        Text(localizedStatus(status, english), style = MaterialTheme.typography.bodyMedium)
                        // The "no remarks" text is shown only for an empty list. Otherwise each
                        // issue string is listed on its own line.
                        if (issues.isEmpty()) {
                            Text(
                                tr("Замечаний по источникам нет.", "No remarks about the sources."),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        issues.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    DetailCard(tr("Проверка дневника", "Diary check")) {
                        Text(
                            tr(
                                "Локальная проверка без сети и без изменений: структура базы дневника, ссылки между записями, наличие, размер и контрольная сумма сохранённых фотографий, очередь отправки.",
                                "A local check without a network and without changes: the structure of the diary database, references between records, the presence, size and checksum of saved photos, the sending queue.",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Before launching, the old report and the failure flag are cleared, so no
                        // stale result stays visible during a new run. Because the button is
                        // disabled while checking is true, two checks cannot be started from it at
                        // once.
                        Button(
                            onClick = {
                                checking.value = true
                                report.value = null
                                checkFailed.value = false
                                checkJob.value = scope.launch {
                                    runDiagnosticsCheck(graph, phase, report, checkFailed, checking)
                                }
                            },
                            enabled = !checking.value,
                            modifier = Modifier.fillMaxWidth().testTag("diagnostics-check"),
                        ) {
                            Text(
                                if (checking.value) {
                                    tr("Проверяем…", "Checking…")
                                } else {
                                    tr("Проверить дневник", "Check the diary")
                                },
                            )
                        }
                        if (checking.value) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            // Only the three keys shown get their own labels. Every other value,
                            // including the initial empty string, shows the sending-queue label.
                            Text(
                                when (phase.value) {
                                    "files" -> tr("Фотографии…", "Photos…")
                                    "structure" -> tr("Структура базы…", "Database structure…")
                                    "references" -> tr("Ссылки между записями…", "References…")
                                    else -> tr("Очередь отправки…", "Sending queue…")
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Cancelling the job and clearing checking at once hides the progress
                            // row right away, without waiting for the coroutine to finish
                            // cancelling.
                            TextButton(
                                onClick = {
                                    checkJob.value?.cancel()
                                    checking.value = false
                                },
                                modifier = Modifier.testTag("diagnostics-check-cancel"),
                            ) { cancelLabel() }
                        }
                        // Shown only when the check flags a failure. Such a failure is reported
                        // separately from the report itself, which may still be null.
                        if (checkFailed.value) {
                            Text(
                                tr(
                                    "Проверка не выполнена: дневник сейчас недоступен для чтения. Данные не менялись.",
                                    "The check did not run: the diary cannot be read now. Nothing was changed.",
                                ),
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.testTag("diagnostics-check-failed"),
                            )
                        }
                        report.value?.let { result ->
                            Column(
                                modifier = Modifier.testTag("diagnostics-check-report"),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // The first line is a headline in titleSmall, shown in the error
                                // colour when the report is not clean. All later lines use
                                // bodySmall in onSurface.
                                LocalDiaryCheck.lines(result, english).forEachIndexed { index, line ->
                                    Text(
                                        line,
                                        style = if (index == 0) {
                                            MaterialTheme.typography.titleSmall
                                        } else {
                                            MaterialTheme.typography.bodySmall
                                        },
                                        color = if (index == 0 && !result.clean) {
                                            MaterialTheme.colorScheme.error
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                    )
                                }
                            }
                        }
                        Text(
                            tr(
                                "Правила каждой записи (обязательные поля, состав еды, истории) локально не проверяются: их проверяет создание и проверка резервной копии.",
                                "The rules of every record (required fields, meal items, stories) are not checked locally: they are checked when a backup copy is made and checked.",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only calls onBackup. Any closing or navigation is up to the caller.
                        TextButton(
                            onClick = onBackup,
                            modifier = Modifier.testTag("diagnostics-backup"),
                        ) {
                            backupLabel()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by both export pickers. It takes the result states and texts as parameters, so the one
 * routine serves the sources export and the error journal alike.
 */
private fun write(
    scope: CoroutineScope,
    context: Context,
    message: MutableState<String?>,
    failed: MutableState<Boolean>,
    uri: Uri?,
    text: suspend () -> String,
    success: String,
    error: String,
) {
    // A null uri means the user left the picker without choosing a file. The function then returns
    // without launching anything and without changing the message.
    val destination = uri ?: return
    // Текст собирается в фоне: дневник за день не открывается в основном потоке.
    scope.launch {
        // The text is built fully before anything is written. If text() throws, writeDiagnostics
        // is never called, and the failure message is shown.
        try {
            val content = withContext(Dispatchers.IO) { text() }
            withContext(Dispatchers.IO) { writeDiagnostics(context, destination, content) }
            message.value = success
            failed.value = false
        } catch (exception: CancellationException) {
            // Cancellation is rethrown rather than reported, so a scope cancelled when the dialog
            // leaves composition does not show "could not be saved".
            throw exception
        } catch (exception: Exception) {
            // Any other exception, from building the text or from writing it, ends here. It sets
            // the error text and switches the message to the error colour.
            message.value = error
            failed.value = true
        }
    }
}

// Записи источников и измерения дня в JSON; записи, внесённые пользователем, не входят.
fun diagnosticsJson(g: PreviewGraph, day: LocalDate, v: DayView): String {
    // Builds one root object: header fields first, then the records array, then the pulse minutes.
    // The whole tree is serialised once at the end.
    val root = JSONObject()
    root.put("appVersion", "0.2.30")
    root.put("day", day.toString())
    root.put("zone", v.zone)
    // Seconds plus nanoseconds make an Instant in ISO-8601 UTC. For example, start 0 with
    // startNano 500000000 gives "1970-01-01T00:00:00.500Z".
    root.put("windowStart", Instant.ofEpochSecond(v.start, v.startNano.toLong()).toString())
    root.put("windowEnd", Instant.ofEpochSecond(v.end, v.endNano.toLong()).toString())
    root.put("sourceMode", v.sourceMode)
    root.put("collectorStatus", g.collectors.status.value)
    // Reads the issues from the store, not from the collectors object the screen uses. Any failure
    // exports an empty array instead of aborting the file.
    val issues = runCatching { collectorIssues(g.store) }.getOrDefault(emptyList())
    root.put("collectorIssues", JSONArray(issues))
    val records = JSONArray()
    // Active entries come first, then archived ones, in list order. Each record is found again in
    // v.archived further down to set its archived flag.
    for (view in v.entries + v.archived) {
        // Views without a core entry have no facts to report, so they are skipped.
        val entry = view.core ?: continue
        // Records entered by the user are excluded by an exact string match on origin.
        if (entry.facts.origin == "USER") continue
        val object_ = JSONObject()
        object_.put("id", view.id.uuid())
        object_.put("kind", view.kind)
        object_.put("style", view.styleKey)
        object_.put("status", view.status)
        // Uses list membership and so equality. A view equal to any element of v.archived is
        // marked archived even if it came from v.entries.
        object_.put("archived", view in v.archived)
        object_.put("origin", entry.facts.origin)
        // org.json drops a key when put gets a Kotlin null. JSONObject.NULL keeps the key with an
        // explicit JSON null, so every record has the same fields.
        object_.put("source", entry.facts.pkg ?: JSONObject.NULL)
        object_.put("sourceRecords", entry.facts.sourceRecords)
        // When timing is null, the start, end and timeCorrected keys are left out entirely rather
        // than set to null.
        view.timing?.let { timing ->
            object_.put("start", timing.start.toString())
            object_.put("end", timing.end?.toString() ?: JSONObject.NULL)
            object_.put("timeCorrected", timing.corrected)
        }
        object_.put("exerciseType", entry.facts.exerciseType ?: JSONObject.NULL)
        // As with timing, a missing amount leaves out all five amount keys. A present amount
        // writes each of its null fields as an explicit JSON null.
        view.amount?.let { amount ->
            object_.put("activeNanos", amount.activeNanos ?: JSONObject.NULL)
            object_.put("meters", amount.meters ?: JSONObject.NULL)
            object_.put("kcal", amount.kcal ?: JSONObject.NULL)
            object_.put("number", amount.number ?: JSONObject.NULL)
            object_.put("unit", amount.unit ?: JSONObject.NULL)
        }
        // Each stage becomes a compact three-element array [start, end, stage] instead of an
        // object, keeping long sleep records small.
        val stages = JSONArray()
        for (piece in entry.stages) {
            stages.put(JSONArray().put(piece.start).put(piece.end).put(piece.stage))
        }
        object_.put("stages", stages)
        val laps = JSONArray()
        for (lap in entry.facts.laps) {
            laps.put(JSONObject().put("start", lap.start.toString()).put("end", lap.end.toString()).put("meters", lap.meters ?: JSONObject.NULL))
        }
        object_.put("laps", laps)
        val apps = JSONArray()
        for (total in view.appTotals) {
            // When the app name is empty, the label is exported in its place. ms and shown are
            // always written.
            apps.put(JSONObject().put("app", total.app.ifEmpty { total.label }).put("ms", total.ms).put("shown", total.visible))
        }
        object_.put("apps", apps)
        val originals = JSONArray()
        // Lists the underlying source records behind this view, each with its own id and flags.
        // This lets a merged record be traced back to its inputs.
        for (original in view.originals) {
            originals.put(
                JSONObject()
                    .put("id", original.id.uuid())
                    .put("source", original.pkg ?: JSONObject.NULL)
                    .put("start", original.start.toString())
                    .put("end", original.end?.toString() ?: JSONObject.NULL)
                    .put("deleted", original.deleted)
                    .put("accepted", original.accepted)
                    .put("representative", original.representative),
            )
        }
        object_.put("originals", originals)
        records.put(object_)
    }
    root.put("records", records)
    val pulse = JSONArray()
    // Each pulse minute becomes a [second, bpm, count] triple in the order of v.pulse.
    for (minute in v.pulse) {
        pulse.put(JSONArray().put(minute.second).put(minute.bpm).put(minute.count))
    }
    root.put("pulseMinutes", pulse)
    // toString(2) pretty-prints with two-space indentation, so the saved file can be read
    // directly.
    return root.toString(2)
}
