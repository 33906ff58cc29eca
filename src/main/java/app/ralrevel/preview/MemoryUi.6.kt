package app.ralrevel.preview

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Detail dialog for one memory. Loads its editor, form, comparison, backlinks and
 * source, and shows the text, file, version and history dialogs opened from it.
 */
@Composable
fun MemoryDetail(
    g: PreviewGraph,
    id: String,
    onDismiss: () -> Unit,
    onNavigate: (String) -> Unit,
    saveMemory: (MemoryEditor, JSONObject, JSONObject, String, Boolean) -> Unit =
        { editor, optimistic, body, notes, source ->
            MemoryStore(g.store).save(editor, optimistic, body, notes, source)
        },
) {
    val store = remember(g) { MemoryStore(g.store) }
    val scope = rememberCoroutineScope()
    var form by remember(id) { mutableStateOf<MemoryForm?>(null) }
    var saved by remember(id) { mutableStateOf<MemoryEditor?>(null) }
    var editing by rememberSaveable(id) { mutableStateOf(false) }
    // Unlike most state here, busy is not keyed by id, so it carries over when the dialog switches
    // memory.
    var busy by remember { mutableStateOf(false) }
    var comparison by remember(id) { mutableStateOf<MemoryComparison?>(null) }
    var unreadable by remember(id) { mutableStateOf(false) }
    var refusal by remember(id) { mutableStateOf<MemoryRefusal?>(null) }
    var keepOpen by remember(id) { mutableStateOf(true) }
    var versionView by remember(id) { mutableStateOf<MemoryVersionView?>(null) }
    var showing by remember { mutableStateOf<Pair<String, String>?>(null) }
    var editingText by rememberSaveable(id) { mutableStateOf<String?>(null) }
    var history by rememberSaveable(id) { mutableStateOf(false) }
    var backlinks by remember { mutableStateOf<List<MemoryHeader>>(emptyList()) }
    var backlinkAfter by rememberSaveable(id) { mutableStateOf<String?>(null) }
    var writeMode by remember { mutableStateOf("put") }
    var viewingFile by remember { mutableStateOf<Pair<String, LongText>?>(null) }
    var source by remember(id) { mutableStateOf<MemorySource?>(null) }
    // The list position belongs to one memory id.
    val listState = key(id) { rememberLazyListState() }
    val changes by g.store.changes.collectAsState()
    val useEnglish = english()
    LaunchedEffect(id) {
        runCatching {
            withContext(Dispatchers.IO) { loadEditorFor(store, id) }
        }.onSuccess { (loaded, loadedForm) ->
            saved = loaded
            form = loadedForm
            // The previous editing flag is passed in, so a value restored by rememberSaveable is
            // weighed against the loaded mode rather than simply overwritten.
            editing = memoryEditing(
                memoryMode(loaded.rev, loaded.generation, loaded.deleted, memoryDraftDiffers(loaded, loadedForm)),
                editing
            )
        }.onFailure {
            // runCatching also catches cancellation, so it is rethrown here; otherwise a load
            // cancelled by an id change or by leaving the composition would mark the memory
            // unreadable.
            if (it is CancellationException) throw it
            unreadable = true
        }
    }
    // This reruns on every store change, but the comparison is fetched only once per id because
    // later runs find it already set.
    LaunchedEffect(id, changes) {
        val loaded = withContext(Dispatchers.IO) { loadEditorCopy(store, id) }
        saved = loaded
        if (loaded.status in setOf("conflict", "retired", "blocked")) {
            if (comparison == null) {
                comparison = withContext(Dispatchers.IO) { loadComparison(g, store, id) }
            }
            // A refusal is cleared whenever the reloaded status is conflict, retired or blocked.
            refusal = null
        }
    }
    // Backlinks reload when the paging cursor changes as well as on store changes.
    LaunchedEffect(id, backlinkAfter, changes) {
        backlinks = withContext(Dispatchers.IO) { loadBacklinks(g, id, backlinkAfter) }
    }
    // The source is cleared unless the body has user status, a user source field, a non-null
    // target and a revision that parses as a Long; a non-numeric revision counts as no source.
    LaunchedEffect(id, saved?.rev, changes) {
        val body = saved?.body
        val sourceId = body?.nullable("sourceId")
        val sourceRevision = body?.nullable("sourceRevision")?.toLongOrNull()
        if (
            body == null ||
            body.getString("sourceStatus") != "user" ||
            !MemorySourceReader.isUserField(sourceId) ||
            body.isNull("sourceTarget") ||
            sourceRevision == null
        ) {
            source = null
        } else {
            source = withContext(Dispatchers.IO) {
                loadSource(g, body, sourceId, sourceRevision)
            }
        }
    }
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        MemoryDialogContent(
            g,
            id,
            useEnglish,
            store,
            listState,
            onDismiss,
            onNavigate,
            saveMemory,
            scope,
            busy,
            editing,
            saved,
            form,
            comparison,
            refusal,
            source,
            backlinks,
            backlinkAfter,
            unreadable,
            keepOpen,
            writeMode,
            { showing = it },
            { viewingFile = it },
            { editingText = it },
            { versionView = it },
            { history = true },
            { unreadable = true },
        )
    }

    showing?.let { (title, body) ->
        ExactTextDialog(
            title = title,
            value = body,
            onDismiss = { showing = null },
        )
    }
    viewingFile?.let { (name, file) ->
        ExactFileDialog(
            title = name,
            file = file,
            lane =
                "${file.bytes} байт UTF-8, читается частями"
        ) { viewingFile = null }
    }
    // The text editor opens only once the form has loaded; key(id, field) gives each field of each
    // memory its own editor state.
    editingText?.let { field ->
        form?.let { memoryForm ->
            key(id, field) {
                // A missing field starts the editor empty.
                val initial = memoryForm.body.nullable(field).orEmpty()
                MemoryTextEditor(
                    draftKey = "$id:$field",
                    field = field,
                    initial = initial,
                    onDismiss = { editingText = null },
                ) { value -> memoryDraftEdit(field, form, busy, store, keepOpen, value) }
            }
        }
    }
    versionView?.let { view ->
        MemoryVersionDialog(g, view, { versionView = null }) { target ->
            versionView = null
            onNavigate(target)
        }
    }
    if (history) {
        MemoryHistory(g, id, { target ->
            history = false
            onNavigate(target)
        }) { history = false }
    }
}
