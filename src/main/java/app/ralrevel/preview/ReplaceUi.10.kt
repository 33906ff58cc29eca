package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.LinkedHashMap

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
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // h must hold at least one line, because first() throws on an empty list. The first line
        // is the title and any others follow in small type.
        Text(h.first(), fontSize = 17.sp)
        h.drop(1).forEach { line ->
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons are disabled while view.busy is set, so a confirm or cancel cannot be
            // sent again while a step is still running.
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
        // When ep is null, or its "needed" value is anything other than Boolean true, the day rule
        // row is left out.
        val ep = jObj(p["settingsEpoch"])
        // The day rule row is only shown when the settings epoch has to change.
        Details(
            isEn,
            listOfNotNull(
                if (ep?.get("needed") == true) {
                    confirmCardText(isEn, "Правило дня", "Day rule") to
                        ReplaceTexts.epoch(job.c, isEn)
                } else {
                    // listOfNotNull drops only this whole row. The rows below stay even when their
                    // value is null.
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
