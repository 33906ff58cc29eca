/*
 * Shows the restore flow as a full-screen dialog driven by the restore controller's state flows. A
 * change signal from the restore or from the link reloads a RestoreView on the IO dispatcher, and
 * until the first load returns only a progress bar shows. The job's state and the current preview
 * choose at most one main action button. Each button calls a restore method, and its results come
 * back through the same flows. While the view is busy, the actions are disabled and Cancel is
 * offered.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restore from a copy file into this phone's empty diary: pick, check, confirm, then finish. */
@Composable
fun RestoreScreen(g: PreviewGraph, onClose: () -> Unit) {
    val restore = g.restore
    val changes by restore.changes.collectAsState()
    val linkChanges by g.link.changes.collectAsState()
    val outcome by restore.outcome.collectAsState()
    val picked by restore.picked.collectAsState()
    val preview by restore.preview.collectAsState()
    // Only the two change flows are keys. A new outcome, pick or preview recomposes the screen
    // without reloading the view, while a change in either key restarts the producer and replaces
    // the value once the load returns.
    val view by produceState<RestoreView?>(null, changes, linkChanges) { value = withContext(Dispatchers.IO) { loadRestoreView(restore, g) } }
    // OpenDocument yields null when the picker is closed without a choice, and that case is
    // ignored.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) restore.pick(uri) }
    // With the platform default width turned off, the dialog can cover the whole screen under the
    // Surface's fillMaxSize.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp).testTag("restore-screen"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                PageBackTitle(tr("Восстановить из копии", "Restore from a copy"), onClose, "restore-back")
                val v = view
                if (v == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    val job = v.job
                    val idle = !v.busy
                    Text(
                        tr("Копия загружается в пустой дневник аккаунта; телефон должен быть подключён в режиме восстановления.",
                            "The copy is loaded into the account's empty diary; the phone must be connected in restore mode."),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    v.local?.let { Text(tr("Недоступно: ", "Unavailable: ") + it, Modifier.testTag("restore-local")) }
                    // For example, name "copy.zip", state "failed" and no server status give
                    // "copy.zip · failed"; a missing name shows as a dash.
                    job?.let { j -> Text((j.name ?: "—") + " · " + j.state + (j.serverStatus?.let { " · $it" } ?: ""), Modifier.testTag("restore-state")) }
                    // The picked file's name shows only until a job exists; after that the status
                    // line above carries the job's name.
                    picked?.let { p -> if (job == null) Text((p["name"] ?: "—").toString(), Modifier.testTag("restore-picked")) }
                    v.activity?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    if (!idle) LinearProgressIndicator(Modifier.fillMaxWidth())
                    outcome?.let { Text(it, Modifier.testTag("restore-outcome"), style = MaterialTheme.typography.bodySmall) }
                    preview?.let { p ->
                        Text(
                            if (p.empty) tr("Дневник аккаунта пуст: копию можно загрузить.", "The account's diary is empty: the copy can be loaded.")
                            else tr("В дневнике аккаунта уже есть записи.", "The account's diary already holds entries."),
                            Modifier.testTag("restore-preview"),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val p = preview
                        // The first matching branch wins, so the "checked" branches must stay
                        // ahead of the catch-all. A job in state "done" matches no branch and gets
                        // no main button.
                        when {
                            // Picking also needs v.local to be null, because a non-null local is
                            // shown above as the reason restore is unavailable.
                            job == null -> Button({ open.launch(arrayOf("application/zip")) }, Modifier.testTag("restore-pick"), idle && v.local == null) { Text(tr("Выбрать файл", "Choose a file")) }
                            job.state == "checked" && p == null -> Button({ restore.inspect() }, Modifier.testTag("restore-inspect"), idle) { Text(tr("Проверить", "Check")) }
                            // Confirm stays disabled unless the preview found an empty diary and
                            // admission is "ok"; "exists" or "forbidden" leaves the button visible
                            // but disabled.
                            job.state == "checked" && p != null -> Button({ restore.confirm(p) }, Modifier.testTag("restore-confirm"), idle && p.empty && p.admission == "ok") { Text(tr("Восстановить", "Restore")) }
                            job.state == "commit" -> Button({ restore.finish() }, Modifier.testTag("restore-finish"), idle) { Text(tr("Завершить", "Finish")) }
                            job.state == "failed" -> Button({ restore.resume() }, Modifier.testTag("restore-resume"), idle) { Text(tr("Продолжить", "Resume")) }
                            // Every remaining state except "done", for example "cancelled" or
                            // "refused", offers a result check.
                            job.state != "done" -> OutlinedButton({ restore.checkResult() }, Modifier.testTag("restore-check"), idle) { Text(tr("Проверить результат", "Check the result")) }
                        }
                        // Cancel gets no enabled flag, so it is clickable whenever it shows.
                        // Discard needs idle and one of the listed states, so a job in "commit"
                        // never offers it.
                        if (!idle) OutlinedButton({ restore.cancel() }, Modifier.testTag("restore-cancel")) { Text(tr("Отменить", "Cancel")) }
                        else if (job != null && job.state in setOf("checked", "failed", "done", "cancelled", "refused", "rejected")) {
                            TextButton({ restore.discard() }, Modifier.testTag("restore-discard")) { Text(tr("Убрать", "Discard")) }
                        }
                    }
                    // The last restore's record shows whenever it exists, with a dash when it has
                    // no "outcome" entry.
                    v.last?.let { Text(tr("Последнее: ", "Last: ") + (it["outcome"] ?: "—"), Modifier.testTag("restore-last"), style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}
