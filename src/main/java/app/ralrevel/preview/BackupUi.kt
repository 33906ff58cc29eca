/*
 * Shows the backup dialog. A snapshot of the backup and link state is read off the main thread
 * into a BackupView, and it is read again each time either change flow emits. The outcome flow is
 * shown as it arrives. The primary button follows the job state: with no job it starts one, in
 * ready it saves to a user-chosen ZIP, in publishing it reconciles, and in failed it resumes or
 * restarts. Cancel and discard sit beside it. Two system file pickers hand the chosen URI to
 * publish or check. Restore opens RestoreScreen above this dialog.
 */
package app.ralrevel.preview

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the backup screen's state; a failed read leaves its part empty. */
private fun backupView(g: PreviewGraph): BackupView {
    // Reads that are wrapped fall back: mode to "unavailable", and job and the last publish to
    // null. The pending count, the running flag, the activities and the checker reads are not
    // wrapped, so a throw from them propagates. Both maps are cast to LinkedHashMap<String, Any>?,
    // and the suppression covers that unchecked generic cast.
    val b = g.backup
    @Suppress("UNCHECKED_CAST")
    return BackupView(
        b.current() != null, runCatching { g.link.mode }.getOrDefault("unavailable"), b.localPending(),
        runCatching { b.engine.job() }.getOrNull(), b.running, b.engine.activity,
        runCatching { b.engine.last() }.getOrNull() as LinkedHashMap<String, Any>?,
        b.checker.last() as LinkedHashMap<String, Any>?, b.checking, b.checker.activity,
    )
}

/** Backup copy: make it on the server's snapshot, save it to a file, check a file, restore from one. */
@Composable
fun BackupScreen(g: PreviewGraph, onClose: () -> Unit) {
    val backup = g.backup
    // These two values are read only as keys of produceState below; any emission restarts the
    // snapshot read.
    val changes by backup.changes.collectAsState()
    val linkChanges by g.link.changes.collectAsState()
    val outcome by backup.outcome.collectAsState()
    // This flag is remembered but not saveable, so the restore screen closes if the activity is
    // recreated.
    val restore = remember { mutableStateOf(false) }
    // The snapshot starts as null, which shows the progress bar, and is replaced by the result of
    // the IO read.
    val view by produceState<BackupView?>(null, changes, linkChanges) { value = withContext(Dispatchers.IO) { backupView(g) } }
    // The contract returns null when the user backs out of the picker; that case does nothing.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) backup.publish(uri)
    }
    val check = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) backup.check(uri)
    }
    // usePlatformDefaultWidth = false lets the dialog take the whole window.
    // decorFitsSystemWindows = false lets it draw under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp).testTag("backup-screen"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PageBackTitle(tr("Резервная копия", "Backup copy"), onClose, "backup-back")
                val v = view
                if (v == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    val job = v.job
                    // The dialog counts as idle only when nothing is running; most action buttons
                    // are disabled otherwise.
                    val idle = v.running == null
                    Text(
                        tr("Копия дневника с сервера в один ZIP-файл. Записей не отправлено: ", "A copy of the diary from the server in one ZIP file. Entries not sent yet: ") + v.pending,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The phone counts as connected when backup.current() returns non-null.
                    if (!v.connected) Text(tr("Телефон не подключён к аккаунту.", "The phone is not connected to an account."), Modifier.testTag("backup-offline"))
                    // A job error is appended after " · ", for example "Copy: failed · timeout".
                    job?.let { j ->
                        Text(tr("Копия: ", "Copy: ") + j.state + (j.error?.let { " · $it" } ?: ""), Modifier.testTag("backup-state"))
                    }
                    v.activity?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    if (!idle) LinearProgressIndicator(Modifier.fillMaxWidth())
                    outcome?.let { Text(it, Modifier.testTag("backup-outcome"), style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The branches are tried in order, so a resumable failure shows Resume and
                        // never reaches Restart. A job in any state not listed shows no primary
                        // button.
                        when {
                            // Starting needs both a connected account and no running work.
                            job == null -> Button({ backup.start() }, Modifier.testTag("backup-start"), v.connected && idle) { Text(tr("Сделать копию", "Make a copy")) }
                            // The picker is opened with a suggested file name.
                            job.state == "ready" -> Button({ save.launch(backup.suggestedName()) }, Modifier.testTag("backup-save"), idle) { Text(tr("Сохранить файл", "Save the file")) }
                            job.state == "publishing" -> Button({ backup.reconcile() }, Modifier.testTag("backup-reconcile"), idle) { Text(tr("Проверить сохранение", "Check the saving")) }
                            job.state == "failed" && job.resumable -> Button({ backup.resume() }, Modifier.testTag("backup-resume"), idle) { Text(tr("Продолжить", "Resume")) }
                            job.state == "failed" -> Button({ backup.restart() }, Modifier.testTag("backup-restart"), idle) { Text(tr("Начать заново", "Start again")) }
                        }
                        // Cancel has no enabled argument; it appears only while work runs and is
                        // then always clickable.
                        if (job != null && !idle) OutlinedButton({ backup.cancel() }, Modifier.testTag("backup-cancel")) { Text(tr("Отменить", "Cancel")) }
                        // Discard needs an idle job whose state is not "publishing".
                        if (job != null && idle && job.state != "publishing") TextButton({ backup.discard() }, Modifier.testTag("backup-discard")) { Text(tr("Удалить", "Discard")) }
                    }
                    // Missing keys show "—" for the name and nothing for the time.
                    v.last?.let { last ->
                        Text(tr("Сохранено: ", "Saved: ") + (last["name"] ?: "—") + " · " + (last["publishedAt"] ?: ""), Modifier.testTag("backup-last"), style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                    Text(tr("Проверка файла копии на телефоне", "Check a copy file on the phone"), style = MaterialTheme.typography.titleSmall)
                    // Only a value exactly equal to true counts as intact. A missing or
                    // non-boolean "ok" reads as unusable and prints the "code" entry, which shows
                    // "null" when that entry is absent.
                    v.check?.let { c ->
                        val ok = c["ok"] == true
                        Text(
                            (c["name"]?.toString() ?: "—") + ": " + (if (ok) tr("копия цела", "the copy is intact") else tr("копия не годится", "the copy is not usable") + " (" + c["code"] + ")"),
                            Modifier.testTag("backup-check-result"),
                            color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                        )
                    }
                    v.checkActivity?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The picker is limited to ZIP documents and stays disabled while a check
                        // is running.
                        OutlinedButton({ check.launch(arrayOf("application/zip")) }, Modifier.testTag("backup-check"), !v.checking) { Text(tr("Проверить файл", "Check a file")) }
                        if (v.checking) TextButton({ backup.cancelCheck() }, Modifier.testTag("backup-check-cancel")) { Text(tr("Отменить", "Cancel")) }
                    }
                    HorizontalDivider()
                    // The whole list item is the click target; its two icons are shared lambdas
                    // with null descriptions.
                    Surface(onClick = { restore.value = true }, modifier = Modifier.testTag("backup-restore")) {
                        ListItem(
                            headlineContent = { Text(tr("Восстановить из копии", "Restore from a copy")) },
                            leadingContent = BackupUiLabels.`lambda$290517548`,
                            trailingContent = BackupUiLabels.`lambda$-183508435`,
                        )
                    }
                }
            }
        }
    }
    // RestoreScreen is composed outside the Dialog content, and its close callback clears the
    // flag.
    if (restore.value) RestoreScreen(g) { restore.value = false }
}
