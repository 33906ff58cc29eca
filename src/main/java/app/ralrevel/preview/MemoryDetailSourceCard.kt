/*
 * Renders the body of a memory detail card from a JSON record and holds helpers that edit the
 * record or drive its dialogs. The card shows the day, optional evidence, a source line with an
 * open button, and a history button. A user reply with a recognised user field and a target gets
 * its revision and the state of the original from sourceState. Any other record only gets a label
 * for its pointer kind. Edit helpers copy the JSON through toString before changing it and pass
 * the copy to editMemory, and the pick helpers close their dialog state before calling their
 * callback.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import kotlin.Pair
import kotlin.collections.IndexedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun detailCardContent(
    body: JSONObject,
    showEvidence: Boolean,
    evidenceKey: String,
    coroutineScope: CoroutineScope,
    graph: PreviewGraph,
    historyOpen: MutableState<Boolean>,
    evidenceOpen: MutableState<Boolean>,
    sourceState: MutableState<MemorySource?>,
    longTextState: MutableState<Pair<String, LongText>?>,
    textState: MutableState<Pair<String, String?>?>,
    flagState: MutableState<Boolean>,
    columnScope: ColumnScope,
) {
    // ── День и доказательство ─────────
    Text(body.getString("day"), style = MaterialTheme.typography.labelMedium.copy(fontFamily = TimeFont))
    // Evidence is shown while the evidence panel is closed, or in any case when showEvidence
    // forces it.
    if (!isEvidenceOpen(evidenceOpen) || showEvidence) {
        previewEvidence(textState, evidenceKey, body.nullable("evidence"), MaterialTheme.typography.bodyLarge)
    }

    // ── Источник: для реплики пользователя — её редакция и состояние оригинала,
    // иначе — вид указателя.
    val sourceId = body.nullable("sourceId")
    // All three checks must pass; the `!!` on sourceId below relies on isUserField having accepted
    // it, and anything else falls through to the pointer description.
    if (body.getString("sourceStatus") == "user" && MemorySourceReader.isUserField(sourceId) && !body.isNull("sourceTarget")) {
        val label = MemorySourceReader.label(sourceId!!)
        val source = readSource(sourceState)
        val revision = body.nullable("sourceRevision") ?: "—"
        // The first matching branch wins, so a source flagged both gone and pending reads as
        // removed.
        val status = when {
            source == null -> " · чтение…"
            source.gone -> " · источник удалён или скрыт"
            source.missing -> " · эта редакция отсутствует в локальной копии"
            source.pending -> " · оригинал ещё загружается"
            source.laterEdit -> " · позже изменено (сейчас редакция ${source.current})"
            else -> " · текущая редакция"
        }
        // A comment.text field takes its day text from commentDay; every other field shows the
        // record's own day.
        Text(
            "Источник: ваша запись · $label${
                if (MemorySourceReader.field(sourceId) == "comment.text")
                    MemorySourceReader.commentDay(body)
                else " · день ${body.getString("day")}"
            } · исходная редакция $revision$status",
            modifier = Modifier.testTag("memory-source"),
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while the source is still being read, missing or pending; a gone source can
        // still be opened and shows whatever text it has.
        TextButton(
            onClick = {
                memoryDetailSourceOpen(label, revision, source, columnScope, longTextState, textState)
            },
            modifier = Modifier.testTag("memory-source-open"),
            enabled = source != null && !source.missing && !source.pending,
        ) { Text("Открыть полностью") }
    } else {
        // Запись без цели и без id указателя добавлена вручную.
        val manual = body.isNull("sourceTarget") && body.nullable("sourceId") == null
        // The manual flag only matters for an unknown status; a known status keeps its label even
        // without a target.
        val pointerSourceId = when (body.getString("sourceStatus")) {
            "user" -> "Ваша реплика"
            "assistant" -> "Ответ помощника"
            "unresolved" -> "Указатель не разрешён"
            else -> if (manual) "запись добавлена вручную" else "Не указан"
        }
        Text(
            "Источник: $pointerSourceId${body.nullable("sourceRevision")?.let { " · исходная редакция $it" }.orEmpty()}",
            modifier = Modifier.testTag("memory-source"),
            style = MaterialTheme.typography.bodySmall,
        )
        // A target opens the source asynchronously; no target but a pointer id shows the raw
        // pointer; a manual record gets no button.
        if (!body.isNull("sourceTarget")) {
            TextButton(
                onClick = {
                    memoryDetailLaunchOpen(coroutineScope, graph, body, textState)
                },
                modifier = Modifier.testTag("memory-source-open"),
            ) { Text("Открыть источник") }
        } else if (!manual) {
            TextButton(
                onClick = {
                    setTextDialog(textState, "Исходный указатель (не разрешён)" to body.nullable("sourceId"))
                },
                modifier = Modifier.testTag("memory-source-pointer"),
            ) { Text("Открыть источник") }
        }
    }

    // ── «История» только открывает список версий ──
    TextButton(
        onClick = { setHistoryOpen(historyOpen, true) },
        modifier = Modifier.testTag("memory-history-open"),
        enabled = !isHistoryFlagSet(flagState),
    ) { Text("История") }
}

private fun removeLinkAt(
    list: List<IndexedValue<Any?>>,
    body: JSONObject,
    index: Int,
    formState: MutableState<MemoryForm?>,
    evidenceOpen: MutableState<Boolean>,
    store: MemoryStore,
    sourceState: MutableState<MemorySource?>,
) {
    // Rebuilds the links without the chosen entry: entries with indices 0, 1, 2 and index 1 give
    // [value0, value2].
    val links = JSONArray()
    list.filter { it.index != index }.forEach { value -> links.put(value.value) }
    // The body is parsed anew from its string, so putting the new links does not change the
    // caller's object.
    editMemory(formState, evidenceOpen, store, sourceState, links = JSONObject(body.toString()).put("links", links))
}

/**
 * Builds the dialog title from the label, revision and a later-edit note when laterEdit is set.
 */
private fun memoryDetailSourceOpen(label: String, revision: String, source: MemorySource?, columnScope: ColumnScope, longTextState: MutableState<Pair<String, LongText>?>, textState: MutableState<Pair<String, String?>?>) {
    val title = "$label · редакция $revision${if (source != null && source.laterEdit) " (позже изменено)" else ""}"
    // Long text gets its own dialog; otherwise the plain text is shown, which is null when no
    // source has been read.
    val long = source?.long
    if (long != null) setLongTextDialog(longTextState, title to long)
    else setTextDialog(textState, title to source?.text)
}

private fun memoryDetailLaunchOpen(coroutineScope: CoroutineScope, graph: PreviewGraph, body: JSONObject, textState: MutableState<Pair<String, String?>?>) {
    // Opening the source runs in the given coroutine scope, not inside the click handler.
    coroutineScope.launch { MemoryUiOpenSource(graph, body, textState) }
}

private fun memoryDetailSave(key: String, formState: MutableState<MemoryForm?>, evidenceOpen: MutableState<Boolean>, store: MemoryStore, sourceState: MutableState<MemorySource?>, text: String): Boolean {
    // Throws when no form is loaded; the edit is applied to a copy of the form body, and
    // editMemory's result is returned.
    val form = checkNotNull(readMemoryForm(formState))
    val body = JSONObject(form.body.toString()).put(key, text)
    return editMemory(formState, evidenceOpen, store, sourceState, body = body)
}

private fun memoryDetailPickVersion(function: (String) -> Unit, state: MutableState<MemoryVersionView?>, target: String) {
    // The version view is cleared before the callback runs with the chosen target.
    setVersionView(state, null)
    function(target)
}

private fun memoryDetailPickHistory(function: (String) -> Unit, state: MutableState<Boolean>, target: String) {
    // The history list is closed first, then the callback receives the target.
    setHistoryOpen(state, false)
    function(target)
}

