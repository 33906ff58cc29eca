package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
    val checked = view.checked
    // The hold notice replaces the whole section and returns early, but only while records is not
    // "none"; otherwise a set hold falls through to the normal flow.
    if (view.hold != null && view.records != "none") {
        Text(ReplaceTexts.hold(view.hold, english), color = MaterialTheme.colorScheme.error)
        return
    }
    if (checked == null) {
        Text(
            localized(english,
                "Выберите файл копии RalreVel нового формата. Телефон полностью проверит его без сети; ничего не отправляется до подготовки.",
                "Choose a RalreVel copy file of the new format. The phone checks it fully offline; nothing is sent before the preparation."),
            style = MaterialTheme.typography.bodySmall,
        )
        // Every action here is disabled while view.busy, so a second runtime call cannot start
        // before the current one ends.
        Button(onClick = onChoose, enabled = !view.busy, modifier = Modifier.testTag("replace-choose")) {
            Text(localized(english, "Выбрать файл копии…", "Choose a copy file…"))
        }
        // A picked file that did not pass the check is reported with its error code.
        val pickError = picked?.takeUnless { it["ok"] == true }
        // Anything other than a Boolean true under "ok" counts as a failed pick; a null picked
        // shows no error.
        if (pickError != null)
            Text(
                (localized(english, "Файл не подходит: ", "The file cannot be used: ") +
                    restoreError(pickError["code"] as? String, english)),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("replace-pick-error"),
            )
        // Without a checked copy, the inspect and prepare controls below are never reached.
        return
    } else {
        // Summary of the checked copy.
        Card(Modifier.fillMaxWidth().testTag("replace-checked")) {
            startSectionLambda5(checked, english, this)
        }
    }

    // Reading the diary (inspect) must come before preparing the replacement is offered.
    if (active == null) {
        // The diary's current contents have not been read yet.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // remember(runtime) keeps one onClick lambda per runtime, so recompositions do not
            // hand the Button a new callback.
            Button(
                onClick = remember(runtime) { { runtime.inspect() } },
                modifier = Modifier.testTag("replace-inspect"),
                enabled = !view.busy,
            ) { Text(localized(english, "Проверить дневник…", "Check the diary…")) }
            TextButton(
                onClick = remember(runtime) { { runtime.discardChecked() } },
                enabled = !view.busy,
            ) { Text(localized(english, "Удалить выбранную копию", "Delete the chosen copy")) }
        }
    } else {
        // The current diary's entry count, then the replacement step.
        val n = (jObj(active["active"])?.get("entities") as? JNum)?.text ?: "—"
        // The count is the JSON number's text as stored, with no reformatting; a missing or
        // non-numeric "entities" shows "—".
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
            Button(
                onClick = remember(runtime) { { runtime.hold() } },
                modifier = Modifier.testTag("replace-hold"),
                enabled = !view.busy,
            ) { Text(localized(english, "Подготовить замену", "Prepare the replacement")) }
            TextButton(
                onClick = remember(runtime) { { runtime.base.value = null } },
                enabled = !view.busy,
            ) { Text(localized(english, "Назад", "Back")) }
        }
    }
}
