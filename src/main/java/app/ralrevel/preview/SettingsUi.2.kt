package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        draft != null || g.settingsDrafts.isCacheWarm()
    }
    val loaded = remember { mutableStateOf(seeded?.first) }
    val catalog = remember { mutableStateOf(seeded?.second ?: emptyList()) }
    // The given draft, or the cached last-saved one when warm, seeds the persisted baseline.
    val persistedDraft = remember {
        mutableStateOf(
            when {
                draft != null -> draft
                // Warm without a draft means the value comes from the cache only.
                warm -> graph_peek@ g.settingsDrafts.peekCached()
                else -> null
            },
        )
    }
    // Ready from the first frame only when both a seeded snapshot and a warm draft exist;
    // otherwise it waits for loadDraft.
    val ready = remember { mutableStateOf(seeded != null && warm) }
    val loadError = remember { mutableStateOf(false) }
    // Load the persisted draft, the editor and the catalog off the main thread.
    LaunchedEffect(Unit) {
        // A failure leaves ready false and only sets loadError, so the sheet never shows as ready
        // without loaded data.
        runCatching {
            withContext(Dispatchers.IO) {
                loadDraft(draft, g)
            }
        }.onSuccess { (persisted, editor, cat) ->
            persistedDraft.value = persisted
            catalog.value = cat
            loaded.value = editor
            // Set ready last, after the editor and catalog are in place.
            ready.value = true
        }.onFailure { e ->
            if (e is CancellationException) throw e
            loadError.value = true
        }
    }

    // Once loaded, refresh the editor and catalog whenever the store reports a change.
    val changes = g.store.changes.collectAsState().value
    // Keyed on the change value: each new value cancels a running refresh and starts another.
    LaunchedEffect(changes) {
        // Skip refreshes until the first load succeeds. When ready starts true, this also runs a
        // refresh on the first frame.
        if (!ready.value) return@LaunchedEffect
        runCatching {
            withContext(Dispatchers.IO) { g.settings.load() to g.modelCapabilities.knownCatalog() }
        }.onSuccess { (editor, cat) ->
            catalog.value = cat
            loaded.value = editor
        }.onFailure { e ->
            // A failed refresh keeps the current state.
            if (e is CancellationException) throw e
        }
    }

    // Without the platform default width, fillMaxSize below can take the full window width.
    val properties = DialogProperties(usePlatformDefaultWidth = false,
        // Full-screen: the dialog fills the whole window.
        decorFitsSystemWindows = false)
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        PageSystemBars()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            SettingsSheetContent(g, onDraft, onSources, onDismiss,
                saveSettings, hub, children, loaded, ready, loadError, catalog, persistedDraft)
        }
    }
}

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
}

/** Reads the persisted draft (unless one is given), the editor snapshot and the model catalog. */
private fun loadDraft(draft: String?,
                      graph: PreviewGraph): Triple<String, SettingsEditor, List<String>> {
    // A given draft wins, so the store is read only when draft is null.
    val persisted = draft ?: graph.settingsDrafts.load()
    val editor = graph.settings.load()
    return Triple(persisted, editor, graph.modelCapabilities.knownCatalog())
}
