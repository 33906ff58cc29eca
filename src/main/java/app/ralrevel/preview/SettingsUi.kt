/*
 * Shows a full-screen settings dialog that loads the stored settings editor, a string catalog and
 * any kept draft off the main thread, then lets the user edit a JSON copy of the settings page by
 * page and save it. The form keeps its state in MutableState holders as canonical JSON strings:
 * the confirmed base, the edited values and the typed texts, plus the revision, the generation and
 * the current section. Edits, typed text, section changes and back steps go through
 * settingsFormPersist, which hands the caller a serialized draft or clears it when nothing
 * differs. Saves run in a coroutine on the IO dispatcher behind a shared busy flag that also
 * blocks edits. A "stale_settings" failure loads a comparison with the latest version, from which
 * the draft can be applied over it, discarded or refreshed.
 */
package app.ralrevel.preview

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider

// Falls back to an empty draft that ignores changes when none is provided.
internal val LocalSettingsTextDraft: ProvidableCompositionLocal<TextDraft> = staticCompositionLocalOf {
    // The empty JSONObject makes every SettingsText lookup fall back to its given value, and
    // writes are dropped, so fields outside a provider show only the stored setting.
    TextDraft(JSONObject(), write = { _, _ -> })
}

/**
 * Uses the graph's cached snapshot and draft where it can, so a warm reopen skips the loading
 * placeholder. Then it loads once in the background and reloads whenever the store's change
 * counter moves. The default saveSettings writes through g.settings.save and returns a fresh
 * g.settings.load(), so the caller gets the stored state after the write rather than the input it
 * passed.
 */
@Composable
fun SettingsSheet(g: PreviewGraph, draft: String?, onDraft: (String) -> Unit,
                  onSources: () -> Unit, onDismiss: () -> Unit,
                  saveSettings: (
                      SettingsEditor,
                      JSONObject,
                      Boolean,
                  ) -> SettingsEditor = { expected, input, apply ->
                      graph_save@ g.settings.save(expected, input, apply)
                      g.settings.load()
                  },
                  hub: SettingsHub = SettingsHub(),
                  children: @Composable () -> Unit = {}) {
    // Reuse a settings snapshot the graph already holds, if any, for the first frame.
    val seeded = remember(g) { g.peekSettingsSnapshot() }
    // A given draft or a warm draft cache counts as "warm".
    val warm = remember(g, draft) {
        // Recomputed only when the graph or the given draft changes; a null draft with a cold
        // cache means the persisted draft must be read from disk first.
        draft != null || g.settingsDrafts.isCacheWarm()
    }
    // Holds the editor from the seeded snapshot pair, or null until loadDraft finishes, which
    // keeps the placeholder up.
    val loaded = remember { mutableStateOf(seeded?.first) }
    // An empty catalog stands in until the snapshot arrives.
    val catalog = remember { mutableStateOf(seeded?.second ?: emptyList()) }
    // The given draft, or the cached last-saved one when warm, seeds the persisted baseline.
    val persistedDraft = remember {
        // Falls back to null when neither a draft is given nor the cache is warm; loadDraft then
        // fills it from settingsDrafts.read().
        mutableStateOf(
            when {
                // A draft handed in by the caller takes precedence over anything stored.
                draft != null -> draft
                // peekCached is consulted only when isCacheWarm reported true or a draft was
                // given, and the given draft already won in the branch above.
                warm -> graph_peek@ g.settingsDrafts.peekCached()
                else -> null
            },
        )
    }
    // True on the first frame only when both the snapshot and the draft came from memory;
    // otherwise the form waits for the load below.
    val ready = remember { mutableStateOf(seeded != null && warm) }
    // Set only when the initial load fails; settingsSheetContent then swaps the loading text for
    // the not-read message.
    val loadError = remember { mutableStateOf(false) }
    // Load the persisted draft, the editor and the catalog off the main thread.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once per composition of the sheet; every result is written
        // back on the main thread after withContext returns.
        runCatching {
            // Disk reads of the draft and the snapshot stay on the IO dispatcher.
            withContext(Dispatchers.IO) {
                // Returns a Triple of persisted draft, editor and catalog, destructured in
                // onSuccess.
                loadDraft(draft, g)
            }
        }.onSuccess { (persisted, editor, cat) ->
            persistedDraft.value = persisted
            // The catalog and the editor are set before ready, so the form never sees ready with a
            // null editor from this path.
            catalog.value = cat
            // A non-null editor together with ready switches settingsSheetContent from the
            // placeholder to SettingsForm.
            loaded.value = editor
            // Enables the change-driven refresh below, which skips all work until this flag is
            // true.
            ready.value = true
        }.onFailure { e ->
            if (e is CancellationException) throw e
            // Cancellation is rethrown above so leaving the dialog does not look like a load
            // failure; any other error only flags the placeholder text.
            loadError.value = true
        }
    }

    // Once loaded, refresh the editor and catalog whenever the store reports a change.
    val changes = g.store.changes.collectAsState().value
    // Restarts on each new value of the store's change flow, including its first value, when ready
    // may still be false.
    LaunchedEffect(changes) {
        // Before the initial load is done, the one-time effect above owns loading, so this run
        // does nothing.
        if (!ready.value) return@LaunchedEffect
        runCatching {
            // Only the editor and the catalog refresh; SettingsForm remembers its base and values
            // without keys, so a new editor reaches only discard and the status used by save.
            withContext(Dispatchers.IO) { g.loadSettingsSnapshot() }
        }.onSuccess { (editor, cat) ->
            catalog.value = cat
            // A refreshed editor replaces the one the form receives, and the form's remembered
            // edit state is left as it is.
            loaded.value = editor
        }.onFailure { e ->
            // A failed refresh keeps the current state.
            if (e is CancellationException) throw e
        }
    }

    // usePlatformDefaultWidth = false lets the dialog take the full window width instead of the
    // platform's dialog width.
    val properties = DialogProperties(usePlatformDefaultWidth = false,
        // Full-screen: the dialog fills the whole window.
        decorFitsSystemWindows = false)
    // Dismissing the dialog calls onDismiss directly; it does not go through the form's back
    // handling, so no draft is persisted on that path.
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        // Called inside the dialog's own window, which has its own system bars.
        PageSystemBars()
        // Content drawn behind the system bars is inset later by safeDrawingPadding in each
        // branch.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Passes the sheet's state holders down so that both the placeholder and the form read
            // the same loaded, ready and error values.
            SettingsSheetContent(g, onDraft, onSources, onDismiss,
                saveSettings, hub, children, loaded, ready, loadError, catalog, persistedDraft)
        }
    }
}

/**
 * Thin composable wrapper that keeps the state holders in the order settingsSheetContent expects.
 */
@Composable
private fun SettingsSheetContent(graph: PreviewGraph, onDraft: (String) -> Unit,
                                 onSources: () -> Unit, onDismiss: () -> Unit,
                                 saveSettings: (SettingsEditor, JSONObject, Boolean) -> SettingsEditor,
                                 hub: SettingsHub,
                                 children: @Composable () -> Unit,
                                 loaded: MutableState<SettingsEditor?>,
                                 ready: MutableState<Boolean>,
                                 loadError: MutableState<Boolean>,
                                 catalog: MutableState<List<String>>,
                                 persistedDraft: MutableState<String?>) {
    // By position, loadError fills the draft slot that picks the placeholder text, catalog fills
    // lines and persistedDraft fills title, which becomes the form's restored draft.
    settingsSheetContent(graph, onDraft, onSources, onDismiss, saveSettings, hub, children,
        loaded, ready, loadError, catalog, persistedDraft)
}

/** Reads the persisted draft (unless one is given), the editor snapshot and the model catalog. */
private fun loadDraft(draft: String?,
                      graph: PreviewGraph): Triple<String?, SettingsEditor, List<String>> {
    // A draft passed by the caller skips the disk read entirely, even if it is stale compared with
    // what was stored.
    val persisted = draft ?: graph.settingsDrafts.read()
    // Both reads run inside the caller's IO context; a throw here fails the whole load and sets
    // loadError.
    val (editor, catalog) = graph.loadSettingsSnapshot()
    // Order matches the destructuring in SettingsSheet's onSuccess: persisted draft, editor,
    // catalog.
    return Triple(persisted, editor, catalog)
}

/**
 * Shorthand accessors over the state holders; each only reads or writes value, with no extra
 * logic.
 */
private fun MutableState<SettingsEditor?>.ed() = value
private fun MutableState<List<String>>.ln() = value
private fun MutableState<String?>.ti() = value
private fun MutableState<Boolean>.ready() = value
/**
 * set and setD both write the Boolean holder's value; ready and draft both read it.
 */
private fun MutableState<Boolean>.set(v: Boolean) { value = v }
private fun MutableState<Boolean>.draft() = value
private fun MutableState<Boolean>.setD(v: Boolean) { value = v }

// Shows the settings form once the editor is loaded and ready, otherwise a placeholder.
@Composable
private fun settingsSheetContent(
    graph: PreviewGraph,
    onChange: (String) -> Unit,
    onRow: () -> Unit,
    onBack: () -> Unit,
    onSave: (SettingsEditor, JSONObject, Boolean) -> SettingsEditor,
    hub: SettingsHub,
    snack: @Composable () -> Unit,
    editorState: MutableState<SettingsEditor?>, ready: MutableState<Boolean>,
    draft: MutableState<Boolean>, lines: MutableState<List<String>>, title: MutableState<String?>,
) {
    // Read once per recomposition, so a later write to the editor holder recomposes this branch.
    val editor = editorState.ed()
    // Shows the placeholder until both an editor exists and ready is true; a seeded editor with a
    // cold draft still waits here.
    if (editor == null || !ready.ready()) {
        Column(Modifier.safeDrawingPadding()) {
            // Named by position as in settingsFormScreen: title, home = true, busy = false,
            // onBack, and a null onSave, so the placeholder offers no save.
            SettingsTopBar(ru("Настройки"), true, false, onBack, null)
            // The draft flag here carries the load-error state: true shows the not-read message,
            // false shows loading.
            Text(
                if (draft.draft()) ru("Настройки не прочитаны · черновик сохранён")
                else ru("Загрузка настроек…"),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    } else {
        // The catalog holder is passed but SettingsForm keeps it unused by its own code; title
        // supplies the restored draft string.
        SettingsForm(
            graph, editor, lines.ln(), title.ti(), onChange, onSave, onBack, onRow, hub,
        )
    }
    // Caller content is drawn after either branch, so it sits on top of the placeholder or the
    // form.
    snack()
}

// Settings form helpers: the unsaved-change check, persistence, and the edit, discard,
// leave and back handlers.
private fun settingsFormDirtyNow(base: MutableState<String>, values: MutableState<String>, texts: MutableState<String>) =
    hasUnsavedSettingsChanges(base.value, values.value, texts.value)

private fun settingsFormPersist(
    onChange: (String?) -> Unit,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    force: Boolean = false,
) {
    // When not forced and the form equals the base, the draft is cleared by passing null, e.g.
    // after an edit is undone by hand.
    if (!force && !settingsFormDirtyNow(base, values, texts)) {
        // In SettingsForm this becomes onDraft(""), an empty draft.
        onChange(null)
        return
    }
    // Canonical form keeps the serialized draft stable for equal state, so repeated persists of
    // unchanged data produce the same string.
    onChange(canonical(
        json(
            "base" to base.value,
            "values" to values.value,
            "rev" to rev.value,
            "gen" to gen.value,
            "section" to section.value,
            "texts" to texts.value,
        )
    ))
}

/**
 * Returns the same object it was given, mutated; appearance is put back to the base's exact value
 * when it only differs in representation, so the form does not turn dirty.
 */
private fun settingsFormNormalizeToBaseIfEquivalent(
    base: MutableState<String>,
    obj: JSONObject,
): JSONObject {
    // An unparsable base skips normalization and returns obj unchanged.
    val baseObj = runCatching { JSONObject(base.value) }.getOrNull()
    // Replaces appearance only when it is effectively equal to the base's but its canonical text
    // differs.
    if (baseObj != null &&
        effectiveAppearanceEquals(baseObj.nullable("appearance"), obj.nullable("appearance")) &&
        canonical(baseObj.opt("appearance")) != canonical(obj.opt("appearance"))
    ) {
        // JSON null is kept as an explicit null rather than removed, so the key set stays the same
        // as in base.
        obj.put("appearance", if (baseObj.isNull("appearance")) JSONObject.NULL else baseObj.get("appearance"))
        // Any exception from portableOriginal is swallowed; the appearance already put back is
        // kept either way.
        runCatching { portableOriginal(obj) }
        // preferencesRaw is reverted to base only inside this branch, i.e. only when appearance
        // needed normalizing too.
        if (effectivePreferencesRawEquals(baseObj.nullable("preferencesRaw"), obj.nullable("preferencesRaw"))) {
            // Same explicit-null handling as for appearance above.
            obj.put("preferencesRaw", if (baseObj.isNull("preferencesRaw")) JSONObject.NULL else baseObj.get("preferencesRaw"))
        }
    }
    return obj
}

/**
 * Single path for writing edited values: normalize against base, store canonically, then persist
 * or clear the draft.
 */
private fun settingsFormUpdate(
    busy: MutableState<Boolean>,
    base: MutableState<String>,
    values: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    obj: JSONObject,
) {
    // Edits during a save are dropped, so the values captured by save cannot change underneath it.
    if (busy.value) return
    // Canonicalizing lets hasUnsavedSettingsChanges compare strings of equivalent content.
    values.value = canonical(settingsFormNormalizeToBaseIfEquivalent(base, obj))
    settingsFormPersist(onChange, base, values, texts, rev, gen, section)
}

private fun settingsFormField(
    values: MutableState<String>,
    busy: MutableState<Boolean>,
    base: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    key: String,
    value: Any?,
) {
    // org.json's put with a null value removes the key, so null is mapped to JSONObject.NULL to
    // store an explicit null, e.g. language set to the system default.
    val obj = JSONObject(values.value).put(key, value ?: JSONObject.NULL)
    settingsFormUpdate(busy, base, values, onChange, texts, rev, gen, section, obj)
}

private fun settingsFormSafeEdit(
    busy: MutableState<Boolean>,
    values: MutableState<String>,
    base: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    message: MutableState<String?>,
    change: (JSONObject) -> JSONObject,
) {
    // Checked here too, before parsing, so a busy form neither edits nor shows an error.
    if (busy.value) return
    // Parsing and the change both run inside runCatching; on failure values keep their last state
    // and only the message is set.
    runCatching { JSONObject(values.value).let(change) }
        .onSuccess { settingsFormUpdate(busy, base, values, onChange, texts, rev, gen, section, it) }
        .onFailure { message.value = "Исходная строка не изменена: ${it.message}" }
}

private fun settingsFormAppearance(
    busy: MutableState<Boolean>,
    values: MutableState<String>,
    base: MutableState<String>,
    onChange: (String?) -> Unit,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
    message: MutableState<String?>,
    edit: (JSONObject) -> Unit,
) {
    // Wraps the edit through changeAppearance so it gets the same busy check and error message as
    // any safe edit.
    settingsFormSafeEdit(
        busy,
        values,
        base,
        onChange,
        texts,
        rev,
        gen,
        section,
        message
    ) { changeAppearance(it, edit) }
}

/**
 * Resets the form to the given editor: base and values both become its canonical body, typed texts
 * are emptied, and the draft is cleared.
 */
private fun settingsFormDiscardDraft(
    editor: SettingsEditor,
    onChange: (String?) -> Unit,
    busy: MutableState<Boolean>,
    base: MutableState<String>,
    values: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    texts: MutableState<String>,
    editing: MutableState<Boolean>,
    message: MutableState<String?>,
    editorState: MutableState<SettingsEditor?>,
    pending: MutableState<Boolean>,
) {
    // Discard is ignored while a save is running, since the save would overwrite the reset on
    // completion.
    if (busy.value) return
    val canonicalBody = canonical(editor.body)
    base.value = canonicalBody
    values.value = canonicalBody
    // Revision and generation come from the editor given now, which may be newer than the one the
    // form opened with.
    rev.value = editor.rev
    gen.value = editor.generation
    // "{}" is the empty typed-text map, matching the default used when no draft is restored.
    texts.value = "{}"
    editing.value = false
    message.value = null
    // In both callers this holder is the comparison state, so discarding also closes the server
    // comparison.
    editorState.value = null
    pending.value = false
    // Clears the kept draft last, after all state already matches the editor.
    onChange(null)
}

private fun settingsFormLeave(
    onNavigate: () -> Unit,
    busy: MutableState<Boolean>,
    onChange: (String?) -> Unit,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    section: MutableState<String>,
) {
    // Leaving during a save is blocked, so the draft written on leave cannot race the save's own
    // draft update.
    if (busy.value) return
    // Persist runs before navigation so the caller holds the draft before the form goes away.
    settingsFormPersist(onChange, base, values, texts, rev, gen, section)
    onNavigate()
}

/**
 * Back steps out one level at a time: first a pending sub-view, then the current section, and only
 * then the whole form.
 */
internal fun settingsFormBack(
    busy: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
    section: MutableState<String>,
    onNavigate: () -> Unit,
    onChange: (String?) -> Unit,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
) {
    // Ignored while busy, so back cannot leave in the middle of a save.
    if (busy.value) return
    // A pending sub-view, such as an open look on the appearance page, is closed first without
    // persisting.
    if (pendingAction.value != null) {
        pendingAction.value = null
        return
    }
    // An empty section means the home page, so back leaves the form.
    if (section.value.isEmpty()) {
        settingsFormLeave(onNavigate, busy, onChange, base, values, texts, rev, gen, section)
    } else {
        // Returning to home also persists, because the section is part of the kept draft.
        section.value = ""
        settingsFormPersist(onChange, base, values, texts, rev, gen, section)
    }
}

/**
 * Snapshots base, values, texts, revision and generation before launching, so edits made while
 * saving cannot change what is sent. The saving flag doubles as the form's busy flag.
 */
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
    // A second tap while saving is ignored.
    if (saving.value) return
    val base = confirmedValuesJson.value
    val draft = draftValuesJson.value
    val rawDraft = jsonDraft.value
    val revision = baseRevision.value
    val generation = baseGeneration.value
    // Set on the main thread before the coroutine starts, so edits and discards are blocked from
    // this point.
    saving.value = true
    val confirmed = confirmedManualEditor
    // Without a confirmed editor, the base the draft was made from, with its revision and
    // generation, becomes the expected version; only the status comes from the current editor.
    val authority = confirmed ?: SettingsEditor(revision, generation, JSONObject(base), editor.status)
    // Runs in the form's remembered scope; state writes happen back on the main thread after
    // withContext returns.
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // The text drafts are checked, then only the fields changed from base are patched.
                settingsFormSave(rawDraft, base, draft, authority, confirmed, graph, saveSettings)
            }
        }
        result.onSuccess { saved ->
            confirmedValuesJson.value = canonical(saved.body)
            draftValuesJson.value = confirmedValuesJson.value
            // Typed texts are reset, so SettingsText fields show the saved values again.
            jsonDraft.value = "{}"
            manualJsonConfirmed.value = false
            baseRevision.value = saved.rev
            baseGeneration.value = saved.generation
            error.value = null
            comparison.value = null
            showRawConflict.value = false
            // The draft is cleared only after the confirmed state is set, so it matches a clean
            // form.
            onSettingsDraftChanged(null)
            // Called only after the saved state is in place.
            graph.enqueue()
        }
        result.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // The message "stale_settings" marks a version conflict; any other message is shown
            // after a generic prefix.
            val message = throwable.message
            error.value = if (message == "stale_settings") {
                ru("Настройки изменились. Сравните свежую версию; ваш черновик сохранён.")
            } else {
                "Не сохранено: ${throwable.message}"
            }
            // Forced, so the draft is written even when the form would not count as dirty.
            settingsFormPersist(
                onSettingsDraftChanged, confirmedValuesJson, draftValuesJson, jsonDraft,
                baseRevision, baseGeneration, activeSection, true,
            )
            if (throwable.message == "stale_settings") {
                // The fresh version for the comparison is loaded only for a stale conflict; it
                // fills the comparison holder that opens the server-comparison section.
                comparison.value = withContext(Dispatchers.IO) { settingsFormSaveComparison(graph) }
            }
        }
        // Reached after success or a non-cancellation failure, which re-enables editing.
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
    // Nothing is saved when the form matches its base, e.g. after an undo by hand.
    if (saving.value || !settingsFormDirtyNow(confirmedValuesJson, draftValuesJson, jsonDraft)) return
    // Passes no confirmed editor, so save checks against the base revision and generation.
    save(
        editor, scope, saving, confirmedValuesJson, draftValuesJson, jsonDraft, baseRevision,
        baseGeneration, graph, saveSettings, onSettingsDraftChanged, manualJsonConfirmed, error, comparison,
        showRawConflict, activeSection,
    )
}

// Body of the settings form: top bar, optional draft banner, the scrollable page content
// and the comparison with the server version.
@Composable
private fun settingsFormScreen(
    activePage: String,
    pageInAppLanguage: Boolean,
    editLook: MutableState<String?>,
    editTitle: MutableState<String>,
    onChange: (String?) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onApply: (SettingsEditor) -> Unit,
    onOpen: (String) -> Unit,
    onSources: () -> Unit,
    onMemory: () -> Unit,
    onHistory: () -> Unit,
    editor: SettingsEditor,
    settings: PreviewGraph,
    base: MutableState<String>,
    values: MutableState<String>,
    texts: MutableState<String>,
    rev: MutableState<Long>,
    gen: MutableState<Long>,
    editError: MutableState<String?>,
    editBusy: MutableState<Boolean>,
    scroll: ScrollState,
    editText: MutableState<Boolean>,
    editorDraft: MutableState<SettingsEditor?>,
    account: String?,
    hub: SettingsHub,
    edit: SettingsEdit,
    prefs: PreviewPreferences,
) {
    // safeDrawingPadding then imePadding keep the bar and content clear of system bars and the
    // keyboard in the edge-to-edge dialog.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The home page uses the fixed title; the appearance page with a look open uses that
        // look's title; other sections go through settingsTitle.
        val title = if (editTitle.value.isEmpty()) ru("Настройки") else if (activePage == "Внешний вид" && editLook.value != null) lookTitle(editLook.value!!, pageInAppLanguage) else settingsTitle(activePage, pageInAppLanguage)
        // Save and the draft banner are offered only while the form differs from the saved settings.
        val editorOpen = settingsFormDirtyNow(base, values, texts)
        // Scope for the conflict section's refresh, kept separate from the one SettingsForm uses
        // for saves.
        val scope = rememberCoroutineScope()
        // Whether the raw JSON rows of the comparison are expanded; this is remembered only while
        // the screen stays composed.
        val showTechnical = remember { mutableStateOf(false) }
        SettingsTopBar(
            title = title,
            home = editTitle.value.isEmpty(),
            busy = editBusy.value,
            onBack = remember(editLook, editTitle, onChange, onBack) {
                // The action is remembered, so its identity stays stable across recompositions
                // while these keys stay the same.
                SettingsFormBackAction(editBusy, editLook, editTitle, onBack, onChange, base, values, texts, rev, gen)
            },
            onSave = if (editorOpen) onSave else null
        )
        // Shown only while hasUnsavedSettingsChanges reports a difference, the same condition that
        // enables save.
        if (editorOpen) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("settings-draft-banner"),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.65f)
            ) {
                // By position: editor, onChange, busy, base, values, rev, gen and texts, then
                // manual, editError and comparison, with manual passed again as the last argument.
                UnsavedChangesRow(editor, onChange, editBusy, base, values, rev, gen, texts, editText, editError, editorDraft, editText)
            }
        }
        // weight(1f) gives the scrolling page the height left under the bar and banner; with
        // imePadding it shrinks when the keyboard opens.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Pages are matched on the Russian section name; an unknown name shows no page, only
            // the error and comparison below.
            if (activePage == "Внешний вид") {
                AppearancePage(settings, edit, prefs, editLook.value) { editLook.value = it }
            } else if (activePage == "Здоровье и тренировки") {
                HealthPage(settings, edit, hub, onSources)
            } else if (activePage == "День и время") {
                DayPage(edit, pageInAppLanguage)
            } else if (activePage == "") SettingsHome(!editBusy.value, edit.b, account, hub, onSources, onOpen, onMemory, onHistory) else if (activePage == "Язык") LanguagePage(edit)
            else if (activePage == "Использование телефона") PhonePage(edit)
            else if (activePage == "О приложении") AboutPage()
            // The save or edit error stays below the page until a save succeeds or the draft is
            // discarded.
            val error = editError.value
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            // A non-null comparison editor, set after a stale save, opens the comparison section
            // at the bottom of the page.
            val active = editorDraft.value
            if (active != null) DetailSection(ru("Сравнение с версией сервера")) {
                // By position, base fills the draft-text slot and values the local-text slot, and
                // the language flag is passed as strictConflicts.
                SettingsConflictDetails(
                    active, rev, gen, editor, scope, settings, onApply, editError, showTechnical, onChange,
                    pageInAppLanguage, JSONObject(values.value), base, values, editBusy, texts, editText, editorDraft,
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

// Unsaved-changes row of the settings form, with its label and discard button.
@Composable
private fun UnsavedChangesRow(
    draftDirty: SettingsEditor,
    gpsCaptureDraft: (String?) -> Unit,
    profileDraftName: MutableState<Boolean>,
    profileDraftCity: MutableState<String>,
    profileDraftIcon: MutableState<String>,
    requestDestructiveDiscard: MutableState<Long>,
    draftMinuteText: MutableState<Long>,
    profileDraftColorKey: MutableState<String>,
    profileDraftBaselineKcal: MutableState<Boolean>,
    systemHealthTimeRangePreset: MutableState<String?>,
    profileDraftSex: MutableState<SettingsEditor?>,
    locationDraftText: MutableState<Boolean>,
) {
    // The label takes the spare width, so the reset button stays at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 2.dp, end = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            tr("Несохранённые изменения", "Unsaved changes"),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.weight(1f),
        )
        // The click runs settingsFormDiscardDraft with this row's parameters in the same order, so
        // the discard resets the form's base, values, texts, revision and generation and closes
        // the comparison.
        TextButton(
            onClick = remember(
                draftDirty,
                requestDestructiveDiscard,
                draftMinuteText,
                systemHealthTimeRangePreset,
                locationDraftText,
                gpsCaptureDraft,
            ) {
                {
                    // The third holder is the busy flag; discard returns at once while it is true.
                    settingsFormDiscardDraft(
                        draftDirty,
                        gpsCaptureDraft,
                        profileDraftName,
                        profileDraftCity,
                        profileDraftIcon,
                        requestDestructiveDiscard,
                        draftMinuteText,
                        profileDraftColorKey,
                        profileDraftBaselineKcal,
                        systemHealthTimeRangePreset,
                        profileDraftSex,
                        locationDraftText,
                    )
                }
            },
            enabled = !profileDraftName.value,
            modifier = Modifier
                .heightIn(min = 36.dp)
                .testTag("settings-discard-draft"),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
        ) {
            // Disabled by the same busy flag, so no reset is possible during a save.
            Text(tr("Сбросить", "Reset"), color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

/** The settings form: the edited copy of the settings, its draft, the page shown and the saves. */
@Composable
private fun SettingsForm(
    graph: PreviewGraph,
    editor: SettingsEditor,
    catalog: List<String>,
    draft: String?,
    onDraft: (String) -> Unit,
    saveSettings: (SettingsEditor, JSONObject, Boolean) -> SettingsEditor,
    onBack: () -> Unit,
    onSources: () -> Unit,
    hub: SettingsHub,
) {
    // A kept draft brings back its base, values, texts and section; an empty one means none.
    val restored = remember { draft?.let { runCatching { JSONObject(it) }.getOrNull() } }
    // optString with a null default yields null for a missing key, so a draft without base falls
    // back to the editor's body.
    val base = remember { mutableStateOf(restored?.optString("base", null) ?: canonical(editor.body)) }
    // Without stored values, edits start from the base, so the form starts clean.
    val values = remember { mutableStateOf(restored?.optString("values", null) ?: base.value) }
    // "{}" means no typed text is kept yet.
    val texts = remember { mutableStateOf(restored?.optString("texts", null) ?: "{}") }
    // A restored draft keeps the revision it was built on, which save later checks against.
    val rev = remember { mutableStateOf(restored?.optLong("rev", editor.rev) ?: editor.rev) }
    val gen = remember { mutableStateOf(restored?.optLong("gen", editor.generation) ?: editor.generation) }
    // A draft without a section opens on the home page.
    val section = remember { mutableStateOf(restored?.optString("section").orEmpty()) }
    // Set by save while a save is running; shared by edits, discard, back and the page's enabled
    // states.
    val busy = remember { mutableStateOf(false) }
    // Holds the last error text; also receives the safe-edit failure message.
    val message = remember { mutableStateOf<String?>(null) }
    // Which look the appearance page is editing, or null when none is open; back clears it first.
    val look = remember { mutableStateOf<String?>(null) }
    // Passed as both manualJsonConfirmed and showRawConflict to save, and reset to false by a
    // successful save or by discard.
    val manual = remember { mutableStateOf(false) }
    // Non-null only after a stale save or a refresh; drives the comparison section.
    val comparison = remember { mutableStateOf<SettingsEditor?>(null) }
    // Name of the sub-page drawn over the form, or null when none is open.
    val page = remember { mutableStateOf<String?>(null) }
    // Starts as null and is filled once settingsFormAccount returns.
    val account by produceState<String?>(null) { value = settingsFormAccount(graph) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // A null draft reaches the caller as an empty string, which restores to nothing because the
    // empty text does not parse.
    val onChange: (String?) -> Unit = { onDraft(it.orEmpty()) }
    // Used by Apply in the comparison: passes the latest editor as confirmed, so the save is made
    // against that version.
    val saveOver = { confirmed: SettingsEditor? ->
        save(editor, scope, busy, base, values, texts, rev, gen, graph, saveSettings, onChange, manual, message,
            comparison, manual, section, confirmed)
    }
    // The top bar's save and the edit's commit go through commit, which skips the save when
    // nothing differs from base.
    val saveNow = { commit(busy, base, values, texts, editor, scope, rev, gen, graph, saveSettings, onChange, manual, message, comparison, manual, section) }
    // Built on each recomposition from the current strings, so pages read fresh parsed base and
    // values every frame.
    val edit = SettingsEdit(
        JSONObject(base.value), JSONObject(values.value), busy.value, values.value, texts.value,
        field = { key, value -> settingsFormField(values, busy, base, onChange, texts, rev, gen, section, key, value) },
        safeEdit = { settingsFormSafeEdit(busy, values, base, onChange, texts, rev, gen, section, message, it) },
        appearance = { settingsFormAppearance(busy, values, base, onChange, texts, rev, gen, section, message, it) },
        update = { settingsFormUpdate(busy, base, values, onChange, texts, rev, gen, section, it) },
        commit = saveNow,
    )
    // Hub rows the caller leaves empty open their pages over the form.
    val open = { name: String -> { page.value = name } }
    // Caller actions win; only null rows are filled with a page here, so onSleepRecords and
    // onMedical are non-null afterwards, and HealthPage shows those rows.
    val fullHub = hub.copy(
        onAccount = hub.onAccount ?: open("account"),
        onBackup = hub.onBackup ?: open("backup"),
        onComputers = hub.onComputers ?: open("computers"),
        onMedical = hub.onMedical ?: open("medical"),
        onSleepRecords = hub.onSleepRecords ?: open("sleep"),
        onDiagnostics = hub.onDiagnostics ?: open("diagnostics"),
        onOriginals = hub.onOriginals ?: open("originals"),
    )
    // Typed text is kept in the draft as typed; the values change only where it parses.
    val textDraft = TextDraft(JSONObject(texts.value), write = { key, text ->
        texts.value = JSONObject(texts.value).put(key, text).toString()
        settingsFormPersist(onChange, base, values, texts, rev, gen, section)
    })
    // Every SettingsText below reads and writes the typed text of this form.
    CompositionLocalProvider(LocalSettingsTextDraft provides textDraft) {
        // The section-open lambda clears any open look and persists, so a restored draft reopens
        // on the same section.
        settingsFormScreen(
            section.value, english(), look, section, onChange, onBack, saveNow, saveOver,
            { section.value = it; look.value = null; settingsFormPersist(onChange, base, values, texts, rev, gen, section) },
            onSources, open("memory"), open("history"), editor, graph, base, values, texts, rev, gen, message, busy,
            scroll, manual, comparison, account, fullHub, edit, PreviewPreferences(JSONObject(values.value)),
        )
    }
    // Each sub-page is drawn after the form and closes by clearing page, leaving the form's state
    // as it was.
    val close = { page.value = null }
    when (page.value) {
        "account" -> AccountScreen(graph, close)
        "backup" -> BackupScreen(graph, close)
        "computers" -> ComputersScreen(graph, open("account"), close)
        "medical" -> MedicalScreen(graph, close)
        "sleep" -> {
            // The app's current day (the calendar's yesterday before the rollover hour) with its view; a tap opens the record's entry.
            val read by produceState<Result<DayView>?>(null) { value = runCatching { graph.day(withContext(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }) } }
            // Nothing is drawn until the read finishes; a failed read gives a null view and
            // today's date.
            read?.let { val view = it.getOrNull(); SleepRecordsScreen(graph, view?.day ?: LocalDate.now(), view, hub.onEntry ?: {}, close) }
        }
        "diagnostics" -> {
            // Opens once the day is read, so the source export doesn't find the view missing.
            val read by produceState<Result<DayView>?>(null) { value = runCatching { graph.day(LocalDate.now()) } }
            // The backup action opens the backup page in place of the diagnostics page.
            read?.let { val view = it.getOrNull(); DiagnosticsScreen(graph, view?.day ?: LocalDate.now(), view, open("backup"), close) }
        }
        "originals" -> OriginalsScreen(graph, LocalDate.now(), {}, open("history"), close)
        "history" -> SettingsHistory(graph, close)
        "memory" -> MemoryScreen(graph, close)
    }
}

/** The title of a settings section; sections are named in Russian. */
private fun settingsTitle(section: String, english: Boolean): String = if (!english) section else when (section) {
    "Язык" -> "Language"
    "Внешний вид" -> "Appearance"
    "Здоровье и тренировки" -> "Health and workouts"
    "Использование телефона" -> "Phone usage"
    "День и время" -> "Day and time"
    "О приложении" -> "About"
    else -> section
}

/**
 * Writes only the language field; a null code stores an explicit JSON null through
 * settingsFormField.
 */
@Composable
private fun LanguagePage(edit: SettingsEdit) {
    // A missing or null language marks the system row as selected.
    val current = nullable(edit.b, "language")
    // The null code pairs with the system label, and its test tag uses "system".
    for ((code, label) in listOf(null to tr("Как в системе", "As in the system"), "ru" to "Русский", "en" to "English")) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings-language-${code ?: "system"}")
                .selectable(current == code, !edit.busy, Role.RadioButton) { edit.field("language", code) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Click handling sits on the row's selectable, so the button itself takes no onClick.
            RadioButton(current == code, null, enabled = !edit.busy)
            Text(label, Modifier.padding(start = 12.dp))
        }
    }
}

@Composable
private fun PhonePage(edit: SettingsEdit) {
    // Each keystroke is kept in the text draft, but the threshold field changes only when the text
    // parses as an Int, e.g. "30" writes 30 and "3a" writes nothing.
    SettingsText(tr("Порог сеанса приложения, секунд", "App session threshold, seconds"), nullable(edit.b, "threshold").orEmpty(), !edit.busy, "threshold") {
        it.toIntOrNull()?.let { seconds -> edit.field("threshold", seconds) }
    }
}

@Composable
private fun DayPage(edit: SettingsEdit, english: Boolean) {
    // The hour is written whenever the text parses as an Int.
    SettingsText(if (english) "Day starts at (hour, 0–12)" else "Начало дня (час, 0–12)", nullable(edit.b, "rollover").orEmpty(), !edit.busy, "rollover") {
        it.toIntOrNull()?.let { hour -> edit.field("rollover", hour) }
    }
    SettingsText(if (english) "Time zone" else "Часовой пояс", nullable(edit.b, "zone").orEmpty(), !edit.busy, "zone") {
        // Only ids accepted by ZoneId.of are written, e.g. "Europe/Paris" is written and "Paris"
        // only stays as typed text.
        if (runCatching { ZoneId.of(it) }.isSuccess) edit.field("zone", it)
    }
}

@Composable
private fun AboutPage() {
    // Shows the build's version name from BuildConfig.
    Text("RalreVel ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium)
    Text(tr("Личный дневник: здоровье, телефон, календарь и ваши записи.", "A personal diary: health, phone, calendar and your entries."))
}

@Composable
private fun HealthPage(graph: PreviewGraph, edit: SettingsEdit, hub: SettingsHub, writeCheckIn: () -> Unit) {
    HealthSources(graph)
    listOfNotNull(
        Triple("access", tr("Доступ к данным", "Data access"), writeCheckIn),
        hub.onWeight?.let { Triple("weight", tr("Вес", "Weight"), it) },
        hub.onMeasurements?.let { Triple("measurements", tr("Измерения", "Measurements"), it) },
        hub.onSleepRecords?.let { Triple("sleep", tr("Записи сна", "Sleep records"), it) },
        hub.onMedical?.let { Triple("medical", tr("Медицинские документы", "Medical documents"), it) },
    ).forEach { (key, label, action) -> TextButton(action, Modifier.testTag("settings-health-$key"), enabled = !edit.busy) { Text(label) } }
}

/** A labelled row of colour swatches; a pick is given as six HEX digits, "" clears the colour. */
@Composable
fun PaletteSwatchesRow(label: String, hex: String, enabled: Boolean, onPick: (String) -> Unit) {
    // rememberSaveable keeps the palette open across configuration changes.
    var palette by rememberSaveable { mutableStateOf(false) }
    Text(label, style = MaterialTheme.typography.labelMedium)
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // Each swatch is six hex digits, also used as its test tag and as the value passed to
        // onPick.
        for (swatch in listOf("E53935", "FB8C00", "FDD835", "43A047", "1E88E5", "8E24AA", "757575")) {
            // OR with 0xFF000000 adds full alpha, e.g. "123456" becomes 0xFF123456.
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(Color(0xFF000000 or swatch.toLong(16)))
                    .border(if (swatch.equals(hex, true)) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .testTag("swatch-$swatch").clickable(enabled, role = Role.Button) { onPick(swatch) },
            )
        }
        // Toggles the full palette below the row.
        TextButton({ palette = !palette }, enabled = enabled) { Text(tr("Палитра", "Palette")) }
        // The clear button appears only when a colour is set, and it passes "" to onPick.
        if (hex.isNotEmpty()) TextButton({ onPick("") }, enabled = enabled) { Text(tr("Сбросить", "Clear")) }
    }
    // Starts from the current colour or 0x808080 when hex is empty or not hex; a pick is masked to
    // 24 bits and formatted in upper case, e.g. 0xFF12AB34 gives "12AB34".
    if (palette) ColorPalette(0xFF000000 or (hex.toLongOrNull(16) ?: 0x808080L)) { onPick("%06X".format(it and 0xffffffL)) }
}

/** A settings text field: the typed text is kept in the settings text draft under [draftKey]. */
@Composable
fun SettingsText(label: String, value: String, enabled: Boolean, draftKey: String = label, onValueChange: (String) -> Unit) {
    // Outside the form this is the default draft, which ignores writes.
    val draft = LocalSettingsTextDraft.current
    // Shows the typed text when the draft holds one for this key, otherwise the stored value; the
    // draft is written before onValueChange, so text that fails to parse still stays on screen.
    OutlinedTextField(
        draft.values.optString(draftKey, value),
        { draft.write(draftKey, it); onValueChange(it) },
        Modifier.fillMaxWidth().testTag("settings-text-$draftKey"),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
    )
}

/**
 * Lists the fields that differ between the draft and the latest version, with an optional raw JSON
 * view. Apply saves over that version, discard resets the form to the given editor, and refresh
 * reloads the comparison.
 */
@Composable
private fun ColumnScope.SettingsConflictDetails(
    latest: SettingsEditor,
    draftVersion: MutableState<Long>,
    draftNote: MutableState<Long>,
    editor: SettingsEditor,
    scope: CoroutineScope,
    graph: PreviewGraph,
    onApplied: (SettingsEditor) -> Unit,
    errorState: MutableState<String?>,
    showTechnical: MutableState<Boolean>,
    onIntent: (String?) -> Unit,
    strictConflicts: Boolean,
    localBody: JSONObject,
    draftText: MutableState<String>,
    localText: MutableState<String>,
    isBusy: MutableState<Boolean>,
    savedState: MutableState<String>,
    dirtyState: MutableState<Boolean>,
    pendingState: MutableState<SettingsEditor?>,
) {
    // Shows the revision and status of the version being compared against.
    Text(
        "Свежая canonical revision ${latest.rev}; локальный статус ${latest.status}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    // Without a canonical body there is nothing to compare, so only the three buttons are shown.
    val canonicalBody = latest.canonicalBody
    if (canonicalBody != null) {
        // Canonical text is used so that the row builder compares strings of the same form.
        val serverText = canonical(canonicalBody)
        // Rebuilt only when the compared texts or the strict flag change.
        val rows = remember(draftText.value, localText.value, serverText, strictConflicts) {
            buildSettingsConflictRows(draftText.value, localText.value, serverText, strictConflicts)
        }
        // An empty list means the texts differ in no field that counts.
        if (rows.isEmpty()) {
            Text(
                tr("Значимых различий не найдено.", "No effective field differences."),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Each row shows the server's value first, then the draft's.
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
        // The toggle stays enabled for any change except while busy.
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
        // Raw rows are built from SettingsStore.fields, not from the rows list above.
        if (showTechnical.value) {
            // Raw values only for fields where the draft or the local body differs from the server.
            for (field in SettingsStore.fields) {
                // A field is skipped only when both the draft text and the local body match the
                // server for it.
                if (canonical(JSONObject(draftText.value).opt(field)) == canonical(canonicalBody.opt(field)) &&
                    canonical(localBody.opt(field)) == canonical(canonicalBody.opt(field))
                ) {
                    continue
                }
                // Each side is cut to 300 characters so that large values do not flood the page.
                Text(
                    "$field · сервер: ${canonical(canonicalBody.opt(field)).take(300)}" +
                        " · локально: ${canonical(localBody.opt(field)).take(300)}",
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = TimeFont),
                )
            }
        }
    }
    // onApplied is the form's saveOver, so the draft is saved with latest as the confirmed editor.
    TextButton(
        onClick = {
            // Applying saves the draft over the fresh version.
            onApplied(latest)
        },
        enabled = !isBusy.value,
    ) { Text(tr("Применить", "Apply")) }
    // By position the holders line up with settingsFormDiscardDraft's, and showTechnical takes the
    // pending slot, so discard also hides the raw view.
    TextButton(
        onClick = {
            settingsFormDiscardDraft(
                editor, onIntent, isBusy, draftText, localText, draftVersion, draftNote, savedState,
                dirtyState, errorState, pendingState, showTechnical,
            )
        },
        enabled = !isBusy.value,
    ) { Text(tr("Отменить черновик", "Discard draft")) }
    // Reloads the comparison in the form's scope; its result goes to the pending holder that
    // drives this section.
    TextButton(
        onClick = { scope.launch { settingsFormRefreshComparison(graph, pendingState) } },
        enabled = !isBusy.value,
    ) { Text(tr("Обновить", "Refresh")) }
}
