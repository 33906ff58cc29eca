package app.ralrevel.preview

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate

// Content of the replace screen: its title, status text, progress and the section
// chosen from the state of the job.
@Composable
private fun ReplaceContent(
    runtime: ReplaceRuntime,
    graph: PreviewGraph,
    viewState: State<ReplaceView?>,
    messageState: State<String?>,
    pointerState: State<LinkedHashMap<String, Any>>,
    extraState: State<LinkedHashMap<String, Any>>,
    en: Boolean,
    pickLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("replace-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageBackTitle(
            pick(en, "Заменить дневник копией", "Replace the diary with a copy"),
            onBack,
        )
        val view = viewOf(viewState)
        // Until a view exists, only the title and a loading line are shown, and the return skips
        // every section below.
        if (view == null) {
            Text(pick(en, "Загрузка…", "Loading…"))
            return@Column
        }
        message(messageState)?.let { outcome ->
            val text = outcomeText(outcome, en)
            // Outcomes starting with "failed" or "refused" use the error colour; any other outcome
            // uses the primary colour.
            val error = outcome.startsWith("failed") || outcome.startsWith("refused")
            Text(
                text,
                modifier = Modifier.testTag("replace-outcome"),
                color = if (error) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary,
            )
        }
        if (view.busy) {
            // Falls back to the job kind, then to an empty string, when no activity is reported.
            val step = view.activity ?: view.kind.orEmpty()
            Text(stage(step, en), modifier = Modifier.testTag("replace-progress"))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        val job = view.job
        val barrier = view.barrier
        // Recovery wins over every other section: a journal error, or a barrier left with no job.
        val recover = view.journalError ||
            (job == null && barrier != null)
        if (recover) {
            RecoverSection(runtime, view, en)
        } else if (job == null && view.hold != null && view.hold in ReplicaPointers.RECOVERABLE) {
            PointerSection(runtime, view, en)
        } else if (job == null) {
            // The picker accepts the usual zip MIME types plus generic octet-stream.
            StartSection(
                runtime = runtime,
                view = view,
                map = pointerMap(pointerState),
                map1 = extraMap(extraState),
                en = en,
                onStart = { pickLauncher.launch(arrayOf(
                    "application/zip", "application/octet-stream",
                    "application/x-zip-compressed")) },
            )
        } else {
            // The suggested file name ends in today's date in yyyy-MM-dd form.
            OperationSection(
                runtime = runtime,
                graph = graph,
                job = job,
                view = view,
                en = en,
                onOperate = { saveLauncher.launch("ralrevel-copy-${LocalDate.now()}.zip") },
            )
        }
        // The receipt shows only when no job or barrier is pending.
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
