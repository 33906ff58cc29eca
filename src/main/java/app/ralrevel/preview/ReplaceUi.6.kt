package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Shows the recovery message and a button that either cancels a recovered
// preparation or rebuilds the replacement journal.
@Composable
private fun RecoverSection(runtime: ReplaceRuntime, view: ReplaceView, en: Boolean) {
    Text(
        recoverSectionText(en,
            "Журнал замены не читается или утерян. Дневник открыт только для чтения; барьер замены сохранён на телефоне.",
            "The replacement journal cannot be read or is lost. The diary is read-only; the replacement barrier is kept on the phone."),
        color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("replace-recover-needed"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Only a barrier in the "prepare" phase offers cancelling. Any other phase, or no barrier
        // at all, offers rebuilding the journal instead, so exactly one button is ever shown.
        if (view.barrier?.phase == "prepare") {
            // Both buttons are disabled while view.busy is set, so a second tap cannot start
            // another action while one is still running.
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
