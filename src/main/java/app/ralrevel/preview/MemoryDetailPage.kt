/*
 * Reads and writes the memory detail screen's Compose state through small accessors, and drives
 * two write paths: a blocking draft write for edits and a coroutine save that can end in a
 * comparison and a refusal. One busy flag links them. A save sets it for its whole run, and while
 * it is set, edits return false, new saves return at once and back presses are dropped.
 * memoryDetailPage draws the system bars, the back handler and a full-size background surface, and
 * passes every state holder on to memoryDetailBody unchanged.
 */
package app.ralrevel.preview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

// This file holds one section of the memory screen's top-level code: state readers and
// writers, the edit and save flows, and the page body. It uses these members from other sections:
//   fun memoryDraftDiffers(saved: MemoryEditor, form: MemoryForm): Boolean
//   fun setForm(state: MutableState<MemoryForm?>, form: MemoryForm)
//   fun setEditor(state: MutableState<MemoryEditor?>, editor: MemoryEditor)
//   fun setComparison(state: MutableState<MemoryComparison?>, comparison: MemoryComparison?)
//   fun setRefusal(state: MutableState<MemoryRefusal?>, refusal: MemoryRefusal?)
//   fun setComparisonView(state: MutableState<MemoryVersionView?>, view: MemoryVersionView?)
//   fun setAction(state: MutableState<String>, s: String)

private fun formOf(state: MutableState<MemoryForm?>): MemoryForm? {
    return state.value
}

private fun editorOf(state: MutableState<MemoryEditor?>): MemoryEditor? {
    return state.value
}

private fun isEditing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEditing(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * The busy flag read here gates memoryDetailEdit, memoryDetailSave and the back handler, and among
 * these only memoryDetailSave sets it true.
 */
internal fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun comparisonOf(state: MutableState<MemoryComparison?>): MemoryComparison? {
    return state.value
}

private fun isComparisonOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setComparisonOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun refusalOf(state: MutableState<MemoryRefusal?>): MemoryRefusal? {
    return state.value
}

private fun isDraftStored(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setDraftStored(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun comparisonViewOf(state: MutableState<MemoryVersionView?>): MemoryVersionView? {
    return state.value
}

private fun pendingOf(state: MutableState<Pair<String, String>>): Pair<String, String> {
    return state.value
}

private fun pendingIdOf(state: MutableState<String>): String {
    return state.value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun headersOf(state: MutableState<List<MemoryHeader>>): List<MemoryHeader> {
    return state.value
}

internal fun idOf(state: MutableState<String>): String {
    return state.value
}

private fun actionOf(state: MutableState<String>): String {
    return state.value
}

private fun textOf(state: MutableState<Pair<String, LongText>>): Pair<String, LongText> {
    return state.value
}

private fun sourceOf(state: MutableState<MemorySource>): MemorySource {
    return state.value
}

/**
 * Applies an edit to the current form and writes it as a visit draft. Body and links default to
 * the form's own, so a caller can replace just one of them. A null form makes checkNotNull throw.
 */
private fun memoryDetailEdit(
    formState: MutableState<MemoryForm?>,
    busyState: MutableState<Boolean>,
    store: MemoryStore,
    draftStoredState: MutableState<Boolean>,
    body: JSONObject = checkNotNull(formOf(formState)).body,
    links: JSONObject = checkNotNull(formOf(formState)).links,
): Boolean {
    if (isBusy(busyState)) return false
    val form = checkNotNull(formOf(formState)).copy(body = body, links = links)
    // runBlocking holds the calling thread until store.writeVisit finishes on the IO dispatcher,
    // and any exception it throws becomes saved = false instead of escaping.
    val saved = runCatching { runBlocking(Dispatchers.IO) { store.writeVisit(form) } }.isSuccess
    setDraftStored(draftStoredState, saved)
    // The form is updated even when the write failed, so the on-screen draft keeps the edit while
    // the stored flag records that it was not persisted.
    setForm(formState, form)
    return saved
}

/**
 * Starts an asynchronous save of the form for the given action. It returns at once while busy, and
 * it throws if the form or the saved editor is null.
 */
private fun memoryDetailSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    formState: MutableState<MemoryForm?>,
    savedState: MutableState<MemoryEditor?>,
    comparisonState: MutableState<MemoryComparison?>,
    actionState: MutableState<String>,
    graph: PreviewGraph,
    en: Boolean,
    store: MemoryStore,
    id: String,
    saveMemory: (MemoryEditor, JSONObject, JSONObject, String, Boolean) -> Unit,
    editingState: MutableState<Boolean>,
    draftStoredState: MutableState<Boolean>,
    refusalState: MutableState<MemoryRefusal?>,
    comparisonViewState: MutableState<MemoryVersionView?>,
    action: String = "put",
    confirmed: Boolean = false,
) {
    if (isBusy(busyState)) return
    val form = checkNotNull(formOf(formState))
    val base = checkNotNull(editorOf(savedState))
    // After a confirmed comparison, the expected base is the comparison's local side. For "put" it
    // is the form's own expected value, and for any other action, such as "restore", it is the
    // last saved editor.
    val expected = if (confirmed) checkNotNull(comparisonOf(comparisonState)).local
    else if (action == "put") form.expected else base
    // For example, "restore" with a draft that memoryDraftDiffers from base gives preserve = true,
    // so the unsaved body and links survive the save; "put" never preserves.
    val preserve = action == "restore" && memoryDraftDiffers(base, form)
    setAction(actionState, action)
    setBusy(busyState, true)
    scope.launch {
        try {
            val (edit, stored) = withContext(Dispatchers.IO) {
                saveMemoryOnIo(expected, confirmed, store, id, preserve, saveMemory, form, action)
            }
            setEditor(savedState, edit)
            // With preserve, the new editor becomes the base while the draft's body and links are
            // kept and editing stays on. Otherwise the form is reset to the saved editor's content
            // and editing ends.
            setForm(formState, if (preserve) MemoryForm(edit, form.body, form.links) else MemoryForm(edit, edit.body, edit.links))
            setEditing(editingState, preserve)
            setComparison(comparisonState, null)
            setDraftStored(draftStoredState, stored)
            setRefusal(refusalState, null)
            // graph.enqueue runs only after a save succeeds and its results are stored.
            graph.enqueue()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of showing as a
            // refusal, and busy is still cleared in finally.
            throw cause
        } catch (cause: Exception) {
            // Only failures whose message memorySaveFailure marks as compare load the current
            // comparison, and the selected version view is then cleared.
            if (memorySaveFailure(cause.message, en).compare) {
                try {
                    setComparison(comparisonState, withContext(Dispatchers.IO) { loadComparisonOnIo(graph, store, id) })
                    setComparisonView(comparisonViewState, null)
                } catch (loadCause: CancellationException) {
                    throw loadCause
                } catch (loadCause: Exception) {
                    // The refusal below is still set when the comparison can't be loaded.
                }
            }
            // Every failure other than cancellation sets a refusal carrying the exception message,
            // whether or not a comparison was loaded.
            setRefusal(refusalState, MemoryRefusal(cause.message))
        } finally {
            setBusy(busyState, false)
        }
    }
}

/**
 * Runs function only while the busy flag is false; otherwise the call is dropped, not queued.
 */
private fun runIfNotBusy(function: () -> Unit, state: MutableState<Boolean>) {
    if (!isBusy(state)) function()
}

@Composable
private fun memoryDetailPage(
    onBack: () -> Unit,
    busyState: MutableState<Boolean>,
    editable: Boolean,
    listState: LazyListState,
    formState: MutableState<MemoryForm?>,
    editorState: MutableState<MemoryEditor?>,
    store: MemoryStore,
    comparisonState: MutableState<MemoryComparison?>,
    refusalState: MutableState<MemoryRefusal?>,
    comparisonViewState: MutableState<MemoryVersionView?>,
    scope: CoroutineScope,
    id: String,
    saveMemory: (MemoryEditor, JSONObject, JSONObject, String, Boolean) -> Unit,
    draftStoredState: MutableState<Boolean>,
    graph: PreviewGraph,
    editingState: MutableState<Boolean>,
    headersState: MutableState<List<MemoryHeader>>,
    onSearch: (String) -> Unit,
    sourceState: MutableState<MemorySource>,
    textState: MutableState<Pair<String, LongText>>,
    pendingState: MutableState<Pair<String, String>?>,
    idState: MutableState<String>,
    actionState: MutableState<String>,
    pendingIdState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
) {
    PageSystemBars()
    // Back is ignored while a save runs, so the page can't be left mid-request.
    BackHandler(onBack = { runIfNotBusy(onBack, busyState) })
    // The surface fills the screen with the theme background and hands all state holders to
    // memoryDetailBody in the order the page received them.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        memoryDetailBody(onBack, busyState, editable, listState, formState, editorState, store, comparisonState, refusalState, comparisonViewState, scope, id, saveMemory, draftStoredState, graph, editingState, headersState, onSearch, sourceState, textState, pendingState, idState, actionState, pendingIdState, loadingState, noticeState)
    }
}
