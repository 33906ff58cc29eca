package app.ralrevel.preview

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ReplaceScreen(graph: PreviewGraph, onClose: () -> Unit) {
    val replace = graph.replace
    val english = english()
    val changes by replace.changes.collectAsState()
    val linkChanges by graph.link.changes.collectAsState()
    val backupChanges by graph.backup.changes.collectAsState()
    val journal by replace.outcome.collectAsState()
    val picked by replace.picked.collectAsState()
    val base by replace.base.collectAsState()
    // Rebuilt off the main thread whenever one of the watched change counters moves.
    val view = produceState<ReplaceView?>(null, changes, linkChanges, backupChanges) {
        // A key change cancels any unfinished build and starts over, so only the newest state is
        // published. Until the first build finishes, value stays null.
        value = withContext(Dispatchers.IO) { createReplaceView(replace, graph) }
    }

    // The picker returns null when it is dismissed, and then nothing is picked.
    val openBundle = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) replace.pick(uri) }
    // The suggested file name is the launch input. A null uri means the user cancelled, so no
    // backup is published.
    val listener = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri -> if (uri != null) replace.publishBackup(uri) }

    // Turning off the platform default width lets the full-size Surface fill the window.
    // decorFitsSystemWindows = false lets content extend under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            ReplaceScaffold(
                value = view.value,
                journal = journal,
                picked = picked,
                baseFile = base?.name,
                english = english,
                onCancel = replace::cancel,
                onClose = onClose,
                onRematerialize = replace::rematerializeMedia,
                onPreviewStage = { replace.stageBundle() },
                onApplyStage = replace::applyStage,
                onOpenBundle = { openBundle.launch(arrayOf("application/zip")) },
                onClearFile = replace::clearPicked,
                onOpenBackup = {},
                onPublishBackup = {
                    listener.launch(graph.backup.suggestedName())
                },
                onDismissInvalid = replace::dismissBackupInvalid,
            )
        }
    }
}
