package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private fun save(
    editor: SettingsEditor,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    confirmedValuesJson: MutableState<String>,
    draftValuesJson: MutableState<String>,
    jsonDraft: MutableState<String>,
    baseRevision: MutableState<Long>,
    baseGeneration: MutableState<Long>,
    graph: PreviewGraph,
    saveSettings: (SettingsEditor, JSONObject, Boolean) -> SettingsEditor,
    onSettingsDraftChanged: (String?) -> Unit,
    manualJsonConfirmed: MutableState<Boolean>,
    error: MutableState<String?>,
    comparison: MutableState<SettingsEditor?>,
    showRawConflict: MutableState<Boolean>,
    activeSection: MutableState<String>,
    confirmedManualEditor: SettingsEditor? = null,
) {
    // This check and the flag set below run before the coroutine starts, so a second tap during a
    // save returns here. The flag is cleared at the end on both the success and the failure path.
    if (saving.value) return
    // Snapshot the state now, because edits made while the save runs must not change what is sent.
    val base = confirmedValuesJson.value
    val draft = draftValuesJson.value
    val rawDraft = jsonDraft.value
    val revision = baseRevision.value
    val generation = baseGeneration.value
    saving.value = true
    val confirmed = confirmedManualEditor
    // A confirmed manual editor takes precedence. Without one, the authority is rebuilt from the
    // snapshotted revision and generation.
    val authority = confirmed ?: SettingsEditor(revision, generation, JSONObject(base), editor.status)
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // The raw JSON draft wins only when it is non-blank and canonically differs from
                // the confirmed base. Otherwise the form draft is saved.
                val target = if (rawDraft.isBlank() || canonical(rawDraft, allowEmpty = true) == base) {
                    JSONObject(draft)
                } else {
                    ManualSettingsJson.documentEditor(authority, rawDraft).values
                }
                saveSettings(authority, target, confirmed != null)
            }
        }
        result.onSuccess { saved ->
            confirmedValuesJson.value = canonical(saved.body)
            draftValuesJson.value = confirmedValuesJson.value
            jsonDraft.value = "{}"
            manualJsonConfirmed.value = false
            baseRevision.value = saved.rev
            baseGeneration.value = saved.generation
            error.value = null
            comparison.value = null
            showRawConflict.value = false
            onSettingsDraftChanged(null)
            graph.enqueue()
        }
        result.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            val message = throwable.message
            error.value = if (message == "stale_settings") {
                ru("Настройки изменились. Сравните свежую версию; ваш черновик сохранён.")
            } else {
                "Не сохранено: ${throwable.message}"
            }
            // Keep the user's draft after any failure. On a stale conflict, the fresh version is
            // then loaded for comparison.
            persist(
                onSettingsDraftChanged, confirmedValuesJson, draftValuesJson, jsonDraft,
                baseRevision, baseGeneration, activeSection, true,
            )
            if (throwable.message == "stale_settings") {
                comparison.value = withContext(Dispatchers.IO) { reloadAfterStale(graph) }
            }
        }
        saving.value = false
    }
}

private fun commit(
    saving: MutableState<Boolean>,
    confirmedValuesJson: MutableState<String>,
    draftValuesJson: MutableState<String>,
    jsonDraft: MutableState<String>,
    editor: SettingsEditor,
    scope: CoroutineScope,
    baseRevision: MutableState<Long>,
    baseGeneration: MutableState<Long>,
    graph: PreviewGraph,
    saveSettings: (SettingsEditor, JSONObject, Boolean) -> SettingsEditor,
    onSettingsDraftChanged: (String?) -> Unit,
    manualJsonConfirmed: MutableState<Boolean>,
    error: MutableState<String?>,
    comparison: MutableState<SettingsEditor?>,
    showRawConflict: MutableState<Boolean>,
    activeSection: MutableState<String>,
) {
    if (saving.value || !dirtyNow(confirmedValuesJson, draftValuesJson, jsonDraft)) return
    save(
        editor, scope, saving, confirmedValuesJson, draftValuesJson, jsonDraft, baseRevision,
        baseGeneration, graph, saveSettings, onSettingsDraftChanged, manualJsonConfirmed, error, comparison,
        showRawConflict, activeSection,
    )
}
