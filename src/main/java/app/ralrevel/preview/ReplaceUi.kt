/*
 * Compose UI for replacing the diary with a verified copy file. ReplaceEntry is a card that shows
 * the current hold reason and opens the screen. ReplaceScreen collects the runtime's state flows
 * and rebuilds a ReplaceView on the IO dispatcher whenever a change counter moves. It also
 * registers two document launchers and hosts a full-screen dialog. ReplaceContent chooses one
 * section: recovery, pointer recovery, the start flow, or the operation section, which branches on
 * the job's effective state into BackupStep, ConfirmCard or simpler button rows. Every button
 * calls a ReplaceRuntime method and is disabled while the view is busy, and the new state comes
 * back through the same flows to trigger recomposition.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.State
import java.time.LocalDate
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.ColumnScope
import java.util.LinkedHashMap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Card that opens the diary replacement; the hold summary is reloaded whenever the
// replace, link or hold changes counter moves.
@Composable
fun ReplaceEntry(g: PreviewGraph, onOpen: () -> Unit) {
    // Language flag read once per composition; every label in this card branches on it.
    val en = english()
    // The three counters are read as values so that any emission recomposes the card; the values
    // themselves only serve as keys for produceState below.
    val c = g.replace.changes.collectAsState().value
    val l = g.link.changes.collectAsState().value
    val h = g.hold.changes.collectAsState().value
    // Starts as null and restarts its producer whenever c, l or h changes, so a change in replace,
    // link or hold state reloads the summary.
    val holdSummary by produceState<String?>(null, c, l, h) {
        // replaceHoldReason may touch storage, so it runs on the IO dispatcher; its result, which
        // may be null, becomes the state value.
        value = withContext(Dispatchers.IO) { replaceHoldReason(g) }
    }
    Card(Modifier.fillMaxWidth().testTag("replace-entry")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                localized(
                    en,
                    "Заменить дневник копией",
                    "Replace the diary with a copy",
                ),
                fontSize = 17.sp,
            )
            // A non-null summary is shown through ReplaceTexts.hold. Null shows the generic
            // description, either before the first load finishes or when replaceHoldReason
            // returned null.
            Text(
                holdSummary?.let { ReplaceTexts.hold(it, en) }
                    ?: localized(
                        en,
                        "Активный состав дневника станет равен проверенной копии; " +
                            "прежние версии остаются в истории.",
                        "The diary's active entries become equal to a verified copy; " +
                            "earlier versions stay in the history.",
                    ),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("replace-entry-state"),
            )
            // The card never opens the screen itself; the caller's onOpen decides what opening
            // means.
            OutlinedButton(onOpen, Modifier.testTag("replace-open")) {
                Text(if (en) "Open" else "Открыть")
            }
        }
    }
}

/**
 * Shared language switch: returns en when english is true, otherwise ru. Callers always pass the
 * Russian text before the English one.
 */
private fun localized(english: Boolean, ru: String, en: String): String =
    if (english) en else ru
/**
 * The helpers below each forward to localized with the same argument order, so every section's
 * label lookup behaves identically.
 */
private fun pick(english: Boolean, ru: String, en: String) = localized(english, ru, en)
private fun StartSectionT(english: Boolean, ru: String, en: String) = localized(english, ru, en)
private fun PointerSectionT(english: Boolean, ru: String, en: String) = localized(english, ru, en)
private fun recoverSectionText(english: Boolean, ru: String, en: String) = localized(english, ru, en)
private fun backupStepT(english: Boolean, ru: String, en: String) = localized(english, ru, en)
private fun confirmCardText(english: Boolean, ru: String, en: String) = localized(english, ru, en)

/** What the checked copy holds: entries, metric points and files, then its story preparations. */
private fun backupComposition(families: LinkedHashMap<String, Any?>?, preparations: LinkedHashMap<String, Any?>?, en: Boolean): String {
    // Reads key from m when m is a map and the value is a JNum, returning its text unparsed. A
    // non-map m, a missing key or any other value type gives "0".
    fun n(m: Any?, key: String) = ((m as? Map<*, *>)?.get(key) as? JNum)?.text ?: "0"
    // Sums the entities count of every value in the states map. For example, {a:{entities:3},
    // b:{entities:4}} gives 7. A missing families or states map gives 0L, and each text goes
    // through toLong, so it must be integer text.
    val entries = (families?.get("states") as? Map<*, *>)?.values?.sumOf { n(it, "entities").toLong() } ?: 0L
    // metrics and files may be absent or of any type; n then reports "0" for them.
    val metrics = families?.get("metrics")
    val files = families?.get("files")
    // One line for each language; numbers come from n unchanged, so a JNum "12" prints as 12.
    return localized(en,
        "Записей: $entries · точек измерений: ${n(metrics, "points")} · файлов: ${n(files, "count")} (фото: ${n(files, "photos")}) · подготовок историй: ${n(preparations, "count")}",
        "Entries: $entries · measurement points: ${n(metrics, "points")} · files: ${n(files, "count")} (photos: ${n(files, "photos")}) · story preparations: ${n(preparations, "count")}")
}

/**
 * Full-screen replace screen; it owns the flow subscriptions and launchers and leaves layout to
 * ReplaceContent.
 */
@Composable
fun ReplaceScreen(graph: PreviewGraph, onClose: () -> Unit) {
    val replace = graph.replace
    val english = english()
    // Delegated reads make these three counters keys of the view producer below, so a move in
    // replace, link or backup state rebuilds the view.
    val changes by replace.changes.collectAsState()
    val linkChanges by graph.link.changes.collectAsState()
    val backupChanges by graph.backup.changes.collectAsState()
    // Kept as State objects rather than values, so the reads happen inside ReplaceContent where
    // they are used.
    val journal = replace.outcome.collectAsState()
    val picked = replace.picked.collectAsState()
    val base = replace.base.collectAsState()
    // Rebuilt off the main thread whenever one of the watched change counters moves.
    val view = produceState<ReplaceView?>(null, changes, linkChanges, backupChanges) {
        // Null until replaceScreenView first returns, which makes ReplaceContent show only the
        // title and "Loading…".
        value = withContext(Dispatchers.IO) { replaceScreenView(replace, graph) }
    }

    // System file picker for the copy file; the accepted MIME types are supplied at launch in
    // ReplaceContent. A cancelled pick yields null and is ignored, and any chosen uri goes to
    // replace.pick.
    val openBundle = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) replace.pick(uri) }
    // System "create document" launcher for saving the diary copy. The suggested file name comes
    // from saveCopy in ReplaceContent. A cancelled save yields null and is ignored; otherwise the
    // target uri goes to replace.publishBackup.
    val listener = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri -> if (uri != null) replace.publishBackup(uri) }

    // Turning off the platform default width and decorFitsSystemWindows lets the dialog cover the
    // whole window; dismissal (such as back) calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Positional mapping: journal becomes messageState, base becomes pointerState (the
            // "active" diary read), and picked becomes extraState. openBundle becomes pickLauncher
            // and listener becomes saveLauncher.
            ReplaceContent(replace, graph, view, journal, base, picked, english, openBundle, listener, onClose)
        }
    }
}

// Content of the replace screen: its title, status text, progress and the section
// chosen from the state of the job.
@Composable
private fun ReplaceContent(
    runtime: ReplaceRuntime,
    graph: PreviewGraph,
    viewState: State<ReplaceView?>,
    messageState: State<String?>,
    pointerState: State<LinkedHashMap<String, Any?>?>,
    extraState: State<LinkedHashMap<String, Any?>?>,
    en: Boolean,
    pickLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onBack: () -> Unit,
) {
    // Scrollable column, so long sections and opened Details lists stay reachable on small
    // screens.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("replace-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title and back action are drawn before the null check, so they stay available while
        // loading.
        PageBackTitle(
            pick(en, "Заменить дневник копией", "Replace the diary with a copy"),
            onBack,
        )
        // Until the first view arrives, the rest of the column is skipped.
        val view = viewState.value
        if (view == null) {
            Text(pick(en, "Загрузка…", "Loading…"))
            return@Column
        }
        // The last outcome string from the runtime, if any, is shown above every section.
        messageState.value?.let { outcome ->
            val text = outcomeText(outcome, en)
            // Both "failed…" and "refused…" outcomes, including "refused_local:", are drawn in the
            // error color. "cancelled:code" is worded as an error by outcomeText but keeps the
            // primary color.
            val error = outcome.startsWith("failed") || outcome.startsWith("refused")
            Text(
                text,
                modifier = Modifier.testTag("replace-outcome"),
                color = if (error) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary,
            )
        }
        // While busy, the progress label comes from view.activity, else view.kind, else an empty
        // string. stage turns an empty or unknown step into "Working…".
        if (view.busy) {
            val step = view.activity ?: view.kind.orEmpty()
            Text(stage(step, en), modifier = Modifier.testTag("replace-progress"))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        val job = view.job
        val barrier = view.barrier
        // Recovery is needed when the journal could not be read, or when no job exists but a
        // replacement barrier is still recorded.
        val recover = view.journalError ||
            (job == null && barrier != null)
        // The branch order sets precedence: recovery outranks a recoverable pointer hold, which
        // outranks the start flow. A non-null job reaches OperationSection only when no recovery
        // is needed.
        if (recover) {
            RecoverSection(runtime, view, en)
        } else if (job == null && view.hold != null && view.hold in ReplicaPointers.RECOVERABLE) {
            PointerSection(runtime, view, en)
        } else if (job == null) {
            // The picker offers several zip-like MIME types, so the system shows copy files
            // whichever of these types their provider reports.
            StartSection(
                runtime = runtime,
                view = view,
                active = pointerState.value,
                picked = extraState.value,
                english = en,
                onChoose = { pickLauncher.launch(arrayOf(
                    "application/zip", "application/octet-stream",
                    "application/x-zip-compressed")) },
            )
        } else {
            // A live job always gets the operation section, whose content depends on
            // job.effective.
            OperationSection(
                runtime = runtime,
                graph = graph,
                job = job,
                view = view,
                en = en,
                saveCopy = { saveLauncher.launch("ralrevel-copy-${LocalDate.now()}.zip") },
            )
        }
        // The receipt of what was kept is shown only when no job and no barrier exist, meaning no
        // replacement is in progress.
        if (job == null && barrier == null) {
            view.receipt?.let { receipt ->
                Text(
                    ReplaceTexts.kept(receipt.unsent, receipt.drafts, en),
                    modifier = Modifier.testTag("replace-kept"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The start of the flow: the preview asks for a copy file and checks it on the phone only.
 * Shows a hold notice, the file chooser, or the checked copy with the inspect or prepare panel.
 */
@Composable
private fun StartSection(
    runtime: ReplaceRuntime,
    view: ReplaceView,
    active: LinkedHashMap<String, Any?>?,
    picked: LinkedHashMap<String, Any?>?,
    english: Boolean,
    onChoose: () -> Unit,
) {
    // The checked copy is null until a picked file has passed the check.
    val checked = view.checked
    // A hold blocks the whole start flow unless view.records is "none"; in that case the flow
    // continues under the hold.
    if (view.hold != null && view.records != "none") {
        Text(ReplaceTexts.hold(view.hold, english), color = MaterialTheme.colorScheme.error)
        return
    }
    // Nothing has passed the check yet: ask for a file and report a failed pick.
    if (checked == null) {
        Text(
            localized(english,
                "Выберите файл копии RalreVel нового формата. Телефон полностью проверит его без сети; ничего не отправляется до подготовки.",
                "Choose a RalreVel copy file of the new format. The phone checks it fully offline; nothing is sent before the preparation."),
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while busy so a second pick cannot start during a check.
        Button(onClick = onChoose, enabled = !view.busy, modifier = Modifier.testTag("replace-choose")) {
            Text(localized(english, "Выбрать файл копии…", "Choose a copy file…"))
        }
        // A picked file that did not pass the check is reported with its error code.
        val pickError = picked?.takeUnless { it["ok"] == true }
        // Any picked map whose "ok" is not exactly Boolean true counts as a failure. A missing or
        // non-string "code" reaches restoreError as null, and a null picked map shows nothing.
        if (pickError != null)
            Text(
                (localized(english, "Файл не подходит: ", "The file cannot be used: ") +
                    restoreError(pickError["code"] as? String, english)),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("replace-pick-error"),
            )
        // Stops here, so the inspect and prepare controls appear only after a copy has been
        // checked.
        return
    } else {
        // Summary of the checked copy.
        Card(Modifier.fillMaxWidth().testTag("replace-checked")) {
            // Name, size, capture date, composition and hashes of the checked copy.
            StartSectionContent(checked, english)
        }
    }

    // active is the runtime's base state; it stays null until inspect has read the diary.
    if (active == null) {
        // The diary's current contents have not been read yet.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // remember(runtime) keeps the same lambda across recompositions and replaces it only
            // when the runtime instance changes.
            Button(
                onClick = remember(runtime) { { runtime.inspect() } },
                modifier = Modifier.testTag("replace-inspect"),
                enabled = !view.busy,
            ) { Text(localized(english, "Проверить дневник…", "Check the diary…")) }
            // Drops the checked copy, which returns the screen to the file chooser.
            TextButton(
                onClick = remember(runtime) { { runtime.discardChecked() } },
                enabled = !view.busy,
            ) { Text(localized(english, "Удалить выбранную копию", "Delete the chosen copy")) }
        }
    } else {
        // The current diary's entry count, then the replacement step.
        val n = (jObj(active["active"])?.get("entities") as? JNum)?.text ?: "—"
        Text(
            localized(english, "Сейчас в дневнике записей: $n.", "Entries in the diary now: $n."),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            ReplaceTexts.prepare(english),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("replace-prepare-text"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Moves from inspection to the prepared replacement through runtime.hold.
            Button(
                onClick = remember(runtime) { { runtime.hold() } },
                modifier = Modifier.testTag("replace-hold"),
                enabled = !view.busy,
            ) { Text(localized(english, "Подготовить замену", "Prepare the replacement")) }
            // Clearing base makes active null again on the next recomposition, which returns to
            // the inspect step without discarding the checked copy.
            TextButton(
                onClick = remember(runtime) { { runtime.base.value = null } },
                enabled = !view.busy,
            ) { Text(localized(english, "Назад", "Back")) }
        }
    }
}

// Card content of StartSection for a verified backup file.
@Composable
private fun ColumnScope.StartSectionContent(checked: ReplaceChecked, z: Boolean) {
    // The heading is followed by the file facts, the composition line and a collapsed Details
    // list.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(StartSectionT(z, "Файл проверен", "The file is checked"), fontSize = 17.sp)
        // listOfNotNull drops a null file name, so only the size is shown when the name is
        // unknown.
        Text(
            listOfNotNull(
                checked.name,
                ReplaceTexts.size(checked.bytes, z)
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall
        )
        // A missing or non-string capturedAt reaches ReplaceTexts.date as null.
        Text(
            StartSectionT(z, "Копия дневника от ", "Diary copy of ") + ReplaceTexts.date(
                checked.check["capturedAt"] as? String,
                z
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // families and preparations are turned into maps by jObj; backupComposition shows 0 for
        // anything missing.
        Text(
            backupComposition(
                checked.check["families"].jObj(),
                checked.check["preparations"].jObj(),
                z
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // Rows whose value is null, such as an absent snapshot, are hidden by Details.
        Details(
            z,
            listOf(
                "SHA-256" to checked.sha,
                StartSectionT(z, "Точка копии", "Copy point") to (checked.check["h"] as? String),
                StartSectionT(
                    z,
                    "Снимок",
                    "Snapshot"
                ) to (checked.check["snapshot"] as? String),
            )
        )
    }
}

@Composable
private fun PointerSection(runtime: ReplaceRuntime, view1: ReplaceView, z: Boolean) {
    // Uses "pointer_missing" as the code when view1.hold is null.
    Text(
        ReplaceTexts.hold(view1.hold ?: "pointer_missing", z),
        Modifier.testTag("replace-pointer-problem"),
        color = MaterialTheme.colorScheme.error
    )
    // Explains which checks recoverPointer performs before restoring the choice of copy.
    Text(
        PointerSectionT(
            z,
            "Телефон проверит копию дневника последней замены (готова, все фото, граница " +
                    "сбора, автор) и только после этого восстановит выбор. Прежняя копия " +
                    "активной не станет; ничего не удаляется.",
            "The phone checks the diary copy of the last replacement (ready, every photo, " +
                    "the collection boundary, the writer) and only then restores the choice. " +
                    "The earlier copy never becomes active; nothing is deleted."
        ), style = MaterialTheme.typography.bodySmall
    )
    // runtime.recoverPointer does the checking and restoring; the button is only blocked while
    // busy.
    Button(
        { runtime.recoverPointer() },
        Modifier.testTag("replace-pointer-recover"),
        enabled = !view1.busy
    ) {
        Text(
            PointerSectionT(
                z,
                "Проверить копию и восстановить",
                "Check the copy and restore"
            )
        )
    }
    // With no receipt, the last replacement, copy and generation rows are all null and hidden,
    // leaving only the code row.
    Details(
        z,
        listOf(
            PointerSectionT(z, "Код", "Code") to view1.hold,
            PointerSectionT(
                z,
                "Последняя замена",
                "Last replacement"
            ) to view1.receipt?.id,
            PointerSectionT(
                z,
                "Копия",
                "Copy"
            ) to view1.receipt?.db,
            PointerSectionT(
                z,
                "Поколение",
                "Generation"
            ) to view1.receipt?.generation?.toString(),
        )
    )
}

// Shows the recovery message and a button that either cancels a recovered
// preparation or rebuilds the replacement journal.
@Composable
private fun RecoverSection(runtime: ReplaceRuntime, view: ReplaceView, en: Boolean) {
    // Shown for both recovery causes: an unreadable journal, or a barrier with no job.
    Text(
        recoverSectionText(en,
            "Журнал замены не читается или утерян. Дневник открыт только для чтения; барьер замены сохранён на телефоне.",
            "The replacement journal cannot be read or is lost. The diary is read-only; the replacement barrier is kept on the phone."),
        color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("replace-recover-needed"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A barrier in phase "prepare" can only be cancelled. Any other phase, or no barrier at
        // all (the unreadable-journal case), offers a journal rebuild instead.
        if (view.barrier?.phase == "prepare") {
            Button(onClick = { runtime.cancelRecoveredPrepare() },
                enabled = !view.busy, modifier = Modifier.testTag("replace-cancel-prepare")) {
                Text(recoverSectionText(en, "Отменить подготовку", "Cancel the preparation"))
            }
        } else {
            Button(onClick = { runtime.recover() },
                enabled = !view.busy, modifier = Modifier.testTag("replace-recover")) {
                Text(recoverSectionText(en, "Восстановить журнал операции", "Rebuild the operation journal"))
            }
        }
    }
}

// Draws the operation section, choosing the status text and the buttons that fit the current job state.
@Composable
private fun OperationSection(runtime: ReplaceRuntime, graph: PreviewGraph, job: ReplaceJob, view: ReplaceView, en: Boolean, saveCopy: () -> Unit) {
  // Picks the English or the Russian label.
  fun t(en: Boolean, ru: String, english: String): String = if (en) english else ru

  // A refusal map from the server takes precedence: its "code" string is used when present,
  // otherwise job.error.
  val refusal = job.refusal
  val code = refusal?.get("code") as? String ?: job.error
  // The refusal's "moment" is parsed with ReplaceMoment.of; a value it rejects gives null instead
  // of an exception.
  val moment = refusal?.get("moment")?.let { runCatching { ReplaceMoment.of(it) }.getOrNull() }
  // For a "hydrating:space…" code, job.shortfall is used as is, even when 0. Otherwise the first
  // available of calendarPending from job.local, a positive job.shortfall, or the shortfall in
  // job.space is used. For example, local {calendarPending:"12"} gives 12; if no source applies
  // the result is null.
  val shortfall = when {
    code?.startsWith("hydrating:space") == true -> job.shortfall
    else -> (jObj(job.local)?.get("calendarPending") as? String)?.toLongOrNull()
      ?: job.shortfall.takeIf { it > 0 }
      ?: (jObj(job.space)?.get("shortfall") as? String)?.toLongOrNull()
  }
  // Uses "replacement_prepare" as the hold code when the view has none.
  Text(ReplaceTexts.hold(view.hold ?: "replacement_prepare", en), style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("replace-hold-text"))
  // The error line is hidden once the job is committed, even if a code is still recorded.
  if (code != null && job.state != "committed") Text(ReplaceTexts.error(code, moment, shortfall, en), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("replace-error"))
  val effective = job.effective
  // The first matching branch wins, so the order below sets which controls a state gets.
  when {
    effective in ReplaceJob.TERMINAL -> {
      Text(t(en, "Исход получен; завершите на телефоне.", "The outcome is received; finish on the phone."), modifier = Modifier.testTag("replace-finish-needed"))
      Button(onClick = { runtime.finish() }, enabled = !view.busy, modifier = Modifier.testTag("replace-finish")) { Text(t(en, "Завершить", "Finish")) }
    }
    // Once the commit was sent, a pre-commit state can no longer be trusted and must be confirmed.
    effective == "reconcile" || job.commitSent && effective in ReplaceEngine.BEFORE_COMMIT -> {
      Text(t(en, "Результат замены уточняется: ответ сервера не получен. «Ничего не изменилось» не утверждается.", "The replacement's result is being confirmed: the server's answer was not received. «Nothing changed» is not claimed."), modifier = Modifier.testTag("replace-reconcile"))
      Button(onClick = { runtime.check() }, enabled = !view.busy, modifier = Modifier.testTag("replace-check")) { Text(t(en, "Проверить результат", "Check the result")) }
    }
    // A refusal before the start was sent, or the recovered_prepare state, leaves only the cancel
    // action.
    refusal != null && !job.startSent || effective in setOf("recovered_prepare") ->
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = { runtime.cancel() }, enabled = !view.busy, modifier = Modifier.testTag("replace-cancel-prepare")) { Text(t(en, "Отменить подготовку", "Cancel the preparation")) }
      }
    // While holding, settle retries and cancel abandons the preparation.
    effective == "holding" ->
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = { runtime.settle() }, enabled = !view.busy, modifier = Modifier.testTag("replace-settle")) { Text(t(en, "Повторить", "Retry")) }
        TextButton(onClick = { runtime.cancel() }, enabled = !view.busy) { Text(t(en, "Отменить подготовку", "Cancel the preparation")) }
      }
    effective == "backup" -> BackupStep(runtime, graph, job, view, en, saveCopy)
    // A readying job counts as ready to continue only with a zero shortfall and no space report;
    // otherwise it falls to the space-retry branch below. "recovered" shares this row but checks
    // the state instead of running.
    effective in setOf("start", "upload", "validate", "prepare", "recovered") || effective == "readying" && job.shortfall == 0L && job.space == null -> {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = { if (effective == "recovered") runtime.check() else runtime.run() }, enabled = !view.busy, modifier = Modifier.testTag("replace-continue")) { Text(if (effective == "recovered") t(en, "Проверить состояние", "Check the state") else t(en, "Продолжить", "Continue")) }
        // Unlike the other buttons, Cancel stays enabled while a run is in progress (view.kind ==
        // "run"), so a running step can be cancelled.
        TextButton(onClick = { runtime.cancel() }, enabled = !view.busy || view.kind == "run", modifier = Modifier.testTag("replace-cancel")) { Text(t(en, "Отменить", "Cancel")) }
      }
    }
    // Readying with a shortfall or a space report: the only ways forward are a new space check or
    // cancelling.
    effective == "readying" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      Button(onClick = { runtime.retrySpace() }, enabled = !view.busy, modifier = Modifier.testTag("replace-space-retry")) { Text(t(en, "Проверить место снова", "Check the space again")) }
      TextButton(onClick = { runtime.cancel() }, enabled = !view.busy) { Text(t(en, "Отменить", "Cancel")) }
    }
    // Ready: ConfirmCard shows the confirmation text and the final replace button.
    effective == "ready" -> ConfirmCard(runtime, job, view, en)
    // After the server commit, the only action is to keep building the new local copy; cancel is
    // no longer offered.
    effective in setOf("committed", "hydrating", "verified") -> {
      Text(t(en, "Дневник заменён на сервере. Телефон собирает новую копию дневника; прежняя остаётся только для чтения.", "The diary is replaced on the server. The phone builds the new diary copy; the earlier one stays read-only."), modifier = Modifier.testTag("replace-hydrating"))
      Button(onClick = { runtime.run() }, enabled = !view.busy, modifier = Modifier.testTag("replace-continue")) { Text(t(en, "Продолжить сборку", "Continue building")) }
    }
    effective == "activating" -> {
      Text(t(en, "Новый дневник готов. Перезапустите приложение, чтобы открыть его. Прежний дневник на телефоне сохранён и неактивен.", "The new diary is ready. Restart the app to open it. The earlier diary on the phone is kept and inactive."), modifier = Modifier.testTag("replace-restart"))
      // An activation error code adds its message and a retry through runtime.activate; without
      // one, only the restart notice is shown.
      view.activation?.let { activation ->
        Text(ReplaceTexts.error(activation, null, null, en), color = MaterialTheme.colorScheme.error)
        Button(onClick = { runtime.activate() }, enabled = !view.busy, modifier = Modifier.testTag("replace-activate-retry")) { Text(t(en, "Повторить проверку", "Check again")) }
      }
    }
    else -> Text(effective)
  }
  // The refusal code row repeats the code choice above, refusal code then job.error. Rows with
  // null values are hidden, while the generation and job.c rows are always present.
  Details(en, listOf(
      t(en, "Код отказа", "Refusal code") to (refusal?.get("code") as? String ?: job.error),
      t(en, "Причина", "Reason") to refusal?.get("reason") as? String,
      t(en, "Операция", "Operation") to job.id,
      "SHA-256" to job.sha,
      t(en, "Момент C", "Moment C") to job.c.toString(),
      t(en, "Точка дневника", "Diary point") to job.base?.head,
      t(en, "Поколение", "Generation") to job.generation.toString(),
      "E0" to job.writer,
      "E1" to job.newWriter,
      t(en, "Установка", "Installation") to job.base?.installation,
    ))
}

/**
 * The backup part of the replace screen. Every label goes through [t], which picks the Russian
 * or the English phrase according to `en`.
 *
 * It offers two paths:
 *  - [ReplaceRuntime.startBackup] makes a new copy of the current diary; and
 *  - [ReplaceRuntime.bindBackup] reuses the saved copy.
 *
 * A saved copy the engine finds unsuitable is refused with a reason. Once a copy is ready this
 * step invites saving it to a file through [saveHandoff].
 */
@Composable
private fun BackupStep(
    runtime: ReplaceRuntime,
    gate: PreviewGraph,
    job: ReplaceJob,
    view: ReplaceView,
    en: Boolean,
    saveHandoff: () -> Unit,
) {
    // Binds the language once, so each label only passes its Russian and English text.
    val t = { russian: String, english: String -> backupStepT(en, russian, english) }
    val backupJob = view.backupJob
    val backupLast = view.backupLast
    // A non-null result is treated as an error code and worded through ReplaceTexts.error.
    val backupProblem = runtime.engine.backupProblem(job, backupLast)
    // The head of the job's base is shown as the point; "—" when there is no base.
    Text(
        text = t(
            "Сохраните свежую копию текущего дневника (точка ${job.base?.head ?: "—"}) в выбранное вами место. " +
                "Выбранная для замены копия ею не считается.",
            "Save a fresh copy of the current diary (point ${job.base?.head ?: "—"}) to a place you choose. " +
                "The copy chosen for the replacement does not count.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // A running backup outranks every other case; only a progress line is shown.
    val busyState = view.backupBusy
    when {
        busyState != null -> {
            Text(
                text = t(
                    "Копия создаётся или сохраняется…",
                    "The copy is being made or saved…",
                ),
            )
        }
        // No backup job and a problem with the saved copy: explain the problem when a saved copy
        // exists, then offer a new copy.
        backupJob == null && backupProblem != null -> {
            // No copy started and the saved one cannot be used: say why and offer to make a new one.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Without a saved copy, only the start button appears, with no explanation line.
                if (backupLast != null) {
                    val name = backupLast["name"] ?: "—"
                    Text(
                        text = t(
                            "Сохранённая копия «$name» не подходит: ",
                            "The saved copy «$name» cannot be used: ",
                        ) + ReplaceTexts.error(backupProblem, null, null, en),
                        modifier = Modifier.testTag("replace-backup-unsuitable"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(
                    onClick = remember(runtime) { { runtime.startBackup() } },
                    modifier = Modifier.testTag("replace-backup-start"),
                    enabled = !view.busy,
                ) {
                    Text(t("Создать копию", "Make the copy"))
                }
            }
        }
        // A finished backup job is saved through saveHandoff, which opens the create-document
        // launcher; the chosen uri then goes to publishBackup.
        backupJob?.state == "ready" -> {
            Button(
                onClick = saveHandoff,
                modifier = Modifier.testTag("replace-backup-save"),
                enabled = !view.busy,
            ) { Text(t("Сохранить копию в файл…", "Save the copy to a file…")) }
        }
        // Any other backup job state is unfinished and is handled on the account screen, not here.
        backupJob != null -> {
            Text(
                text = t(
                    "Копия не завершена (${backupJob.state}); откройте «Копию дневника» на экране аккаунта, чтобы продолжить или отменить её.",
                    "The copy is not finished (${backupJob.state}); open «Diary copy» on the account screen to continue or cancel it.",
                ),
            )
        }
        else -> {
            // No copy started and no problem reported: offer to reuse the saved copy.
            Button(
                onClick = remember(runtime) { { runtime.bindBackup() } },
                modifier = Modifier.testTag("replace-backup-bind"),
                enabled = !view.busy,
            ) {
                // "—" when there is no saved copy or it has no name.
                val name = backupLast?.get("name") ?: "—"
                Text(t("Использовать сохранённую копию «$name»", "Use the saved copy «$name»"))
            }
        }
    }
    // Refresh and cancel are always shown while preparing.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Settles again to refresh the job's base; shown in every backup case, including while a
        // copy is being made.
        TextButton(
            onClick = remember(runtime) { { runtime.settle() } },
            modifier = Modifier.testTag("replace-refresh-base"),
            enabled = !view.busy,
        ) { Text(t("Обновить базу", "Refresh the base")) }
        // Cancels the whole preparation, not only the backup.
        TextButton(
            onClick = remember(runtime) { { runtime.cancel() } },
            modifier = Modifier.testTag("replace-cancel-prepare"),
            enabled = !view.busy,
        ) { Text(t("Отменить подготовку", "Cancel the preparation")) }
    }
}

/** Card asking to confirm the replace, built from the job's shown confirmation, archive and preparations. */
@Composable
private fun ConfirmCard(
    runtime: ReplaceRuntime,
    job: ReplaceJob,
    view: ReplaceView,
    forced: Boolean
) {
    // Nothing is drawn until the job carries the shown map, which holds the confirmation, archive
    // and preparations.
    val shown = job.shown ?: return
    val confirm = shown["confirmation"].jObj()
    val archive = shown["archive"].jObj()
    val preparation = shown["preparations"].jObj()
    val c = job.c
    // The diary's current entry count, or 0 when the job has no base.
    val before = job.base?.entities ?: 0L
    // Every count falls back to 0 when missing or unparsable: entities after from
    // confirmation.after.active, retired, unsent from job.local and needed space from job.space.
    // Preparations become a (section, coalesced) pair, or null. forced carries the language flag
    // from OperationSection.
    val man = ReplaceTexts.confirmation(
        c,
        (archive?.get("capturedAt") as? String),
        before, job.baseAt,
        confirm?.get("after").jObj().count("active"), confirm.count("retired"),
        job.backup?.name, (job.local.jObj()?.get("unsent") as? String)?.toLongOrNull() ?: 0L,
        (job.space.jObj()?.get("needed") as? String)?.toLongOrNull() ?: 0L,
        preparation?.let { it.count("section") to it.count("coalesced") },
        forced
    )
    Card(modifier = Modifier.fillMaxWidth().testTag("replace-confirm")) {
        // archive is passed as backupR for its copy point, and shown as p is what confirm sends
        // back.
        confirmCardContent(man, shown, forced, job, archive, view, runtime)
    }
}

/** Reads [key] as a number, from a JNum's text or a numeric string; 0 when absent or unparsable. */
private fun LinkedHashMap<String, Any?>?.count(key: String): Long =
    ((this?.get(key) as? JNum)?.text?.toLongOrNull()
        ?: (this?.get(key) as? String)?.toLongOrNull() ?: 0L)

@Composable
private fun ColumnScope.confirmCardContent(
    h: List<String>,
    p: LinkedHashMap<String, Any?>,
    isEn: Boolean,
    job: ReplaceJob,
    backupR: LinkedHashMap<String, Any?>?,
    view: ReplaceView,
    runtime: ReplaceRuntime,
) {
    // The first line of man is the heading and the rest are detail lines, so man must hold at
    // least one line or first() throws.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(h.first(), fontSize = 17.sp)
        h.drop(1).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Confirms with the whole shown map, the same data the text above was built from.
            Button(
                onClick = { runtime.confirm(p) },
                enabled = !view.busy,
                modifier = Modifier.testTag("replace-confirm-button"),
            ) {
                Text(confirmCardText(isEn, "Заменить дневник", "Replace the diary"))
            }
            TextButton(
                onClick = { runtime.cancel() },
                enabled = !view.busy,
                modifier = Modifier.testTag("replace-cancel-prepare"),
            ) {
                Text(confirmCardText(isEn, "Отменить подготовку", "Cancel the preparation"))
            }
        }
        // The settings epoch object; the day rule row below depends on its "needed" flag.
        val ep = jObj(p["settingsEpoch"])
        // The day rule row is only shown when the settings epoch has to change.
        Details(
            isEn,
            listOfNotNull(
                if (ep?.get("needed") == true) {
                    // Only a Boolean true in "needed" shows the row; any other value leaves it out
                    // through listOfNotNull.
                    confirmCardText(isEn, "Правило дня", "Day rule") to
                        ReplaceTexts.epoch(job.c, isEn)
                } else {
                    null
                },
                confirmCardText(isEn, "План", "Plan") to (p["planSha"] as? String),
                confirmCardText(isEn, "Точка дневника", "Diary point") to job.base?.head,
                confirmCardText(isEn, "Точка копии", "Copy point") to (backupR?.get("h") as? String),
                "SHA-256" to job.sha,
                confirmCardText(isEn, "Страховочная копия", "Safety copy") to job.backup?.sha,
                confirmCardText(isEn, "Операция", "Operation") to job.id,
                confirmCardText(isEn, "Момент C", "Moment C") to job.c.toString(),
            ),
        )
    }
}

// Expandable list of "key: value" rows; rows without a value are skipped.
@Composable
private fun Details(en: Boolean, rows: List<Pair<String, String?>>) {
    // Each Details call site keeps its own open flag, which starts closed whenever the list enters
    // composition.
    var open by remember { mutableStateOf(false) }
    // Toggles between showing and hiding the rows; the label reflects the current state.
    TextButton(onClick = { open = !open }, modifier = Modifier.testTag("replace-details")) {
        Text(
            if (open) {
                if (en) "Hide details" else "Скрыть подробности"
            } else {
                if (en) "Details" else "Подробности"
            }
        )
    }
    if (open) {
        // Rows with a null value are dropped; the others print as "key: value".
        rows.filter { it.second != null }.forEach { (key, value) ->
            Text("$key: $value", style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Progress wording for a stage name reported by the replace task.
private fun stage(st: String, en: Boolean): String {
    // Any step beginning with "stage" counts as checking the file; the other names below must
    // match exactly.
    if (st.startsWith("stage")) {
        return if (en) "Checking the copy file…" else "Проверка файла копии…"
    }
    if (st == "settle") {
        return if (en) "Settling sent changes with the server…" else "Сверка отправленных изменений с сервером…"
    }
    if (st == "upload") {
        return if (en) "Uploading the copy…" else "Загрузка копии на сервер…"
    }
    if (st == "validate") {
        return if (en) "The server checks the copy…" else "Сервер проверяет копию…"
    }
    if (st == "prepare") {
        return if (en) "The server prepares photos and files…" else "Сервер готовит фото и файлы…"
    }
    if (st == "ready") {
        return if (en) "Checking the phone's data and space…" else "Проверка данных и места на телефоне…"
    }
    if (st == "hydrate") {
        return if (en) "Building the new diary copy…" else "Сборка новой копии дневника…"
    }
    // Unknown steps, and the empty string ReplaceContent passes when neither activity nor kind is
    // set, show a generic label.
    return if (en) "Working…" else "Выполняется…"
}

// Final wording for an outcome string; prefixed outcomes carry an error code after the colon.
private fun outcomeText(o: String, en: Boolean): String = when {
    // Order matters: exact outcomes first, then prefixes, with "cancelled:" tested before the bare
    // "cancelled".
    o == "staged" -> if (en) "The file is checked." else "Файл проверен."
    o == "ready" -> if (en) "Ready to confirm." else "Готово к подтверждению."
    o == "inspected" -> if (en) "The diary is checked." else "Дневник проверен."
    o == "recovered" -> if (en) "The operation journal is rebuilt; check the state." else "Журнал операции восстановлен; проверьте состояние."
    o == "backup" -> if (en) "The replacement is prepared; save a copy of the diary." else "Замена подготовлена; сохраните копию дневника."
    // Because this test comes before the prefix cases, an outcome such as
    // "failed:restart_required" shows the restart message.
    o == "restart_required" || o.endsWith(":restart_required") ->
        if (en) "Restart the app to open the new diary."
        else "Перезапустите приложение, чтобы открыть новый дневник."
    o == "active" -> if (en) "The new diary is active." else "Новый дневник активен."
    o == "pointer_restored" ->
        if (en) "The choice of the diary copy is restored; the diary is writable again."
        else "Выбор копии дневника восстановлен; дневник снова доступен для записи."
    // A cancel carrying a code shows that code's message instead of the plain cancelled text.
    o.startsWith("cancelled:") ->
        ReplaceTexts.error(o.removePrefix("cancelled:"), null, null, en)
    o.startsWith("cancelled") ->
        if (en) "Cancelled; the diary is unchanged."
        else "Отменено; дневник не изменён."
    o.startsWith("cancel:pending") ->
        if (en) "The cancel is not confirmed by the server yet."
        else "Отмена ещё не подтверждена сервером."
    o.startsWith("failed:") ->
        ReplaceTexts.error(o.removePrefix("failed:"), null, null, en)
    o.startsWith("refused_local:") ->
        ReplaceTexts.error(o.removePrefix("refused_local:"), null, null, en)
    // Server refusals go through restoreError, the same wording used for a failed file pick; local
    // refusals above use ReplaceTexts.error.
    o.startsWith("refused:") ->
        restoreError(o.removePrefix("refused:"), en)
    // Without a colon, substringAfter returns its default, so a bare "rejected" is worded as the
    // code "rejected".
    o.startsWith("rejected") ->
        ReplaceTexts.error(o.substringAfter(':', "rejected"), null, null, en)
    else -> ReplaceTexts.error(o, null, null, en)
}
