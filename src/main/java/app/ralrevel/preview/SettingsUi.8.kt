package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Conflict panel for settings. It compares the draft and the local body with the latest canonical
 * body and offers apply, discard and refresh. All state is held by the caller and changed by the
 * action handlers.
 */
@Composable
private fun ColumnScope.SettingsConflictDetails(
    latest: SettingsEditor,
    draftVersion: MutableState<Int>,
    draftNote: MutableState<Boolean>,
    editor: SettingsEditor,
    scope: CoroutineScope,
    graph: PreviewGraph,
    onApplied: (SettingsEditor, PendingSettingsApply, ApplyResult) -> Unit,
    errorState: MutableState<String?>,
    showTechnical: MutableState<Boolean>,
    onIntent: (RalreVelIntent) -> Unit,
    applyEpoch: MutableState<Long>,
    strictConflicts: Boolean,
    localBody: JSONObject,
    draftText: MutableState<String>,
    localText: MutableState<String>,
    isBusy: MutableState<Boolean>,
    savedState: MutableState<Boolean>,
    dirtyState: MutableState<Boolean>,
    pendingState: MutableState<PendingSettingsApply?>,
) {
    Text(
        "Свежая canonical revision ${latest.rev}; локальный статус ${latest.status}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    val canonicalBody = latest.canonicalBody
    // With no canonical body, neither the diff nor the JSON toggle is shown. The three actions
    // below stay available.
    if (canonicalBody != null) {
        val serverText = canonical(canonicalBody)
        // Keyed on canonical strings, so rows are rebuilt only when the compared content or
        // strictConflicts changes, not on every recomposition.
        val rows = remember(draftText.value, localText.value, serverText, strictConflicts) {
            buildSettingsConflictRows(draftText.value, localText.value, serverText, strictConflicts)
        }
        // An empty list means no differences under the current strictConflicts setting.
        if (rows.isEmpty()) {
            Text(
                tr("Значимых различий не найдено.", "No effective field differences."),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            for (row in rows) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        row.label,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        tr("На сервере: ", "Server: ") + row.remoteSummary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        tr("Ваш черновик: ", "Your draft: ") + row.localSummary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            }
        }
        TextButton(
            onClick = { showTechnical.value = !showTechnical.value },
            modifier = Modifier.testTag("settings-conflict-raw-toggle"),
            enabled = !isBusy.value,
        ) {
            Text(
                if (showTechnical.value) {
                    tr("Скрыть технические подробности (JSON)", "Hide technical details (JSON)")
                } else {
                    tr("Технические подробности (JSON)", "Technical details (JSON)")
                },
            )
        }
        if (showTechnical.value) {
            // Raw values only for fields where the draft or the local body differs from the server.
            for (field in SettingsStore.fields) {
                // A field is listed when either the draft or the local body differs from the
                // server once both sides are canonicalized. draftText has to parse as a JSON
                // object here, since it is re-read on every recomposition.
                if (canonical(JSONObject(draftText.value).opt(field)) == canonical(canonicalBody.opt(field)) &&
                    canonical(localBody.opt(field)) == canonical(canonicalBody.opt(field))
                ) {
                    continue
                }
                Text(
                    "$field · сервер: ${canonical(canonicalBody.opt(field)).take(300)}" +
                        " · локально: ${canonical(localBody.opt(field)).take(300)}",
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = TimeFont),
                )
            }
        }
    }
    // Every action is disabled while isBusy is set, so a second apply, discard or refresh cannot
    // start while one is running.
    TextButton(
        onClick = {
            settingsFormApplyDraft(
                latest, editor, scope, isBusy, draftText, localText, savedState, draftVersion, draftNote,
                graph, onApplied, onIntent, dirtyState, errorState, pendingState, showTechnical, applyEpoch,
            )
        },
        enabled = !isBusy.value,
    ) { Text(tr("Применить", "Apply")) }
    TextButton(
        onClick = {
            settingsFormDiscardDraft(
                editor, onIntent, isBusy, draftText, localText, draftVersion, draftNote, savedState,
                dirtyState, errorState, pendingState, showTechnical,
            )
        },
        enabled = !isBusy.value,
    ) { Text(tr("Отменить черновик", "Discard draft")) }
    TextButton(
        onClick = { settingsFormRefreshCanonical(scope, graph, pendingState) },
        enabled = !isBusy.value,
    ) { Text(tr("Обновить", "Refresh")) }
}
