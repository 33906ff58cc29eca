package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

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
    val t = { russian: String, english: String -> backupStepT(en, russian, english) }
    val backupJob = view.backupJob
    val backupLast = view.backupLast
    // Computed before the branch choice, whether or not a saved copy exists. A problem with no
    // saved copy shows only the start button.
    val backupProblem = runtime.engine.backupProblem(job, backupLast)
    Text(
        text = t(
            "Сохраните свежую копию текущего дневника (точка ${job.base?.head ?: "—"}) в выбранное вами место. " +
                "Выбранная для замены копия ею не считается.",
            "Save a fresh copy of the current diary (point ${job.base?.head ?: "—"}) to a place you choose. " +
                "The copy chosen for the replacement does not count.",
        ),
        style = MaterialTheme.typography.bodySmall,
    )
    // A non-null backupBusy hides every backup action below. The separate view.busy flag only
    // disables buttons.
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
        // Requires that no copy was started, so a started copy always takes precedence over
        // refusing the saved one.
        backupJob == null && backupProblem != null -> {
            // No copy started and the saved one cannot be used: say why and offer to make a new one.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The refusal line appears only when there is a saved copy to name; the start
                // button is offered either way.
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
                // remember(runtime) keeps one click lambda across recompositions and makes a new
                // one only when runtime changes. The other buttons do the same.
                Button(
                    onClick = remember(runtime) { { runtime.startBackup() } },
                    modifier = Modifier.testTag("replace-backup-start"),
                    enabled = !view.busy,
                ) {
                    Text(t("Создать копию", "Make the copy"))
                }
            }
        }
        backupJob?.state == "ready" -> {
            Button(
                onClick = saveHandoff,
                modifier = Modifier.testTag("replace-backup-save"),
                enabled = !view.busy,
            ) { Text(t("Сохранить копию в файл…", "Save the copy to a file…")) }
        }
        // Reached for every state other than "ready", so any unfinished or stopped copy is sent to
        // the account screen rather than handled here.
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
                // Shows "—" when there is no saved copy or it has no "name" entry.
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
        // These stay outside the when, so they appear beside whichever branch is shown.
        TextButton(
            onClick = remember(runtime) { { runtime.settle() } },
            modifier = Modifier.testTag("replace-refresh-base"),
            enabled = !view.busy,
        ) { Text(t("Обновить базу", "Refresh the base")) }
        TextButton(
            onClick = remember(runtime) { { runtime.cancel() } },
            modifier = Modifier.testTag("replace-cancel-prepare"),
            enabled = !view.busy,
        ) { Text(t("Отменить подготовку", "Cancel the preparation")) }
    }
}
