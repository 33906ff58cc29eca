/*
 * Builds the clarification data for a story preview and draws it with Jetpack Compose.
 * loadStoryClarifications reads slide anchors, saved clarifications and their placement into one
 * StoryClarifications value. clarificationItems and PriorClarifications turn that value and the
 * document's own "clarifications" array into list rows and cards. ClarificationEditor is a
 * full-screen dialog that fills a form once from the stored version and saves through
 * ClarificationStore. When the stored version changed since the form was filled, it switches to a
 * comparison where the user keeps either their text or the saved one.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlin.Pair
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * All reads happen inside the block passed to store.readSnapshot, and its result is returned.
 * Anchors, saved clarifications, placement and editability are therefore gathered in a single
 * call.
 */
fun loadStoryClarifications(
    store: NativeStore,
    report: String,
    slides: List<JSONObject>,
    document: JSONObject
): StoryClarifications = store.readSnapshot {
    // Each slide becomes an (id, anchor) pair in slide order. org.json's getString throws if a
    // slide lacks "id", "title" or "text", so one malformed slide fails the whole load.
    val anchors = slides.map { slide ->
        val identity = slide.getString("id")
        identity to ClarificationStore.anchor(
            identity,
            slide.getString("title"),
            slide.getString("text")
        )
    }
    // Holds every clarification stored for this report. place then sorts them against the anchors
    // using each one's slide and anchor fields.
    val saved = ClarificationStore(store).forReport(report)
    StoryClarifications(
        report,
        store.datasetScope(),
        anchors,
        ClarificationStore.place(
            anchors,
            saved,
            { it.slide },
            { it.anchor }
        ),
        ClarificationStore(store).editable(report, document)
    )
}

/**
 * Maps a stored judgment to its label. Any value outside the three known ones is shown as it
 * stands; for example "maybe" yields "maybe".
 */
fun judgmentLabel(value: String, en: Boolean): String = when (value) {
    "fits" -> if (en) "Seems right" else "Похоже на правду"
    "partly" -> if (en) "Partly" else "Не совсем"
    "wrong" -> if (en) "Wrong" else "Неверно"
    else -> value
}

/**
 * Any status other than the four named ones falls to the last branch. For example, the "conflict"
 * status that the editor's shown() builds reads as "Changed on another device — choose a version".
 */
fun clarificationStatus(c: Clarification, en: Boolean): String = when (c.status) {
    "synced" -> if (en) "Saved" else "Сохранено"
    "accepted" -> if (en) "Sent, waiting for confirmation" else "Отправлено, ждём подтверждения"
    "prepared", "pending" -> if (en) "Saved on this phone, waiting to sync" else "Сохранено на телефоне, ждёт отправки"
    else -> if (en) "Changed on another device — choose a version" else "Изменено на другом устройстве — выберите версию"
}

/**
 * Turns a refusal code into the editor's error text. The editor passes null for failures that are
 * not ClarificationRefused, and null or any unlisted code gives the generic "could not save"
 * message.
 */
private fun refusal(code: String?, en: Boolean): String = when (code) {
    "clarification_context" -> if (en) {
        "The account or diary copy changed. Nothing was saved; your text stays in the form."
    } else {
        "Сменился аккаунт или копия дневника. Ничего не сохранено, текст остался в форме."
    }

    "clarification_waiting" -> if (en) {
        "The saved version is still loading. Try again after sync; your text stays in the form."
    } else {
        "Сохранённая версия ещё загружается. Повторите после синхронизации; текст остался в форме."
    }

    "clarification_report" -> if (en) "This version cannot be clarified." else "Эту версию нельзя уточнить."
    "clarification_in_flight" -> if (en) {
        "The previous change is still being sent. Try again after sync."
    } else {
        "Предыдущее изменение ещё отправляется. Повторите после синхронизации."
    }

    "clarification_limit" -> if (en) {
        "This version already has the maximum number of clarifications."
    } else {
        "У этой версии уже максимум уточнений."
    }

    "clarification_stale" -> if (en) {
        "The clarification changed. Compare the versions; your text stays in the form."
    } else {
        "Уточнение изменилось. Сравните версии; ваш текст остался в форме."
    }

    else -> if (en) {
        "Could not save on this phone. Your text stays in the form."
    } else {
        "Не удалось сохранить на телефоне. Текст остался в форме."
    }
}

/**
 * Emits one slide's clarification rows in a fixed order. First come the document's original
 * clarifications for the slide, then the user's attached ones with their status. A "Clarify"
 * button follows when none are attached, and earlier-wording cards come last. A null view only
 * drops the rows that come from placement.
 */
fun LazyListScope.clarificationItems(
    slide: JSONObject,
    doc: JSONObject,
    view: StoryClarifications?,
    clarifiable: Boolean,
    en: Boolean,
    report: String,
    onEdit: (String) -> Unit,
    onExact: (Pair<String, String>) -> Unit,
    onVersion: (String) -> Unit
) {
    val id = slide.getString("id")
    // Originals come from the document itself, not the store, matched by slide id. Their items
    // call passes no key, so Compose tracks them by position.
    val original = doc.getJSONArray("clarifications").objects().filter { it.getString("slide") == id }
    items(original) { accepted ->
        Text(
            text = (if (en) "Original clarification · " else "Исходное уточнение · ") +
                judgmentLabel(accepted.getString("judgment"), en),
            style = MaterialTheme.typography.titleMedium
        )
        StoryValue(
            if (en) "Clarification" else "Уточнение",
            accepted.getString("text"),
            "story-clarification-${accepted.getString("slide")}",
            onExact
        )
        Text(
            text = archivePreview(accepted.getString("at")),
            style = MaterialTheme.typography.labelSmall
        )
    }
    // orEmpty makes a missing view, placement or slide entry behave as an empty list, so no
    // attached rows appear.
    val attached = view?.placement?.attached?.get(id).orEmpty()
    items(attached, key = { "clar-${it.id}" }) { clarification ->
        Text(
            text = (if (en) "Your clarification · " else "Ваше уточнение · ") +
                judgmentLabel(clarification.judgment, en),
            style = MaterialTheme.typography.titleMedium
        )
        // An empty explanation is skipped, leaving just the judgment and status.
        if (clarification.text.isNotEmpty()) {
            StoryValue(
                if (en) "Explanation" else "Пояснение",
                clarification.text,
                "story-clarification-text-$id",
                onExact
            )
        }
        Text(
            text = clarificationStatus(clarification, en),
            style = MaterialTheme.typography.labelSmall
        )
        // Editing is offered only when the caller says the slide is clarifiable. Both edit buttons
        // share the same test tag and call onEdit with the slide id.
        if (clarifiable) {
            TextButton(
                onClick = { onEdit(id) },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("story-clarify-$id")
            ) { Text(if (en) "Change clarification" else "Изменить уточнение") }
        }
    }
    // The add button needs a non-null view as well. Before placement has loaded, a slide shows
    // neither an edit button nor an add button.
    if (attached.isEmpty() && clarifiable && view != null) {
        item {
            TextButton(
                onClick = { onEdit(id) },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("story-clarify-$id")
            ) { Text(if (en) "Clarify this conclusion" else "Уточнить вывод") }
        }
    }
    // These are clarifications that placement puts under this slide but under an earlier wording.
    // Each is drawn by EarlierClarification with a per-slide tag.
    val earlier = view?.placement?.earlier?.get(id).orEmpty()
    items(earlier, key = { "earlier-${it.id}" }) { clarification ->
        EarlierClarification(
            clarification,
            en,
            report,
            onExact,
            onVersion,
            "story-earlier-clarification-$id"
        )
    }
}

/**
 * Card for a clarification attached to an earlier wording. It shows the old context, the user's
 * judgment and text, and a link to the version it came from.
 */
@Composable
fun EarlierClarification(
    c: Clarification,
    en: Boolean,
    report: String,
    onExact: (Pair<String, String>) -> Unit,
    onVersion: (String) -> Unit,
    tag: String
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                if (en) "To an earlier wording" else "К прежней формулировке",
                style = MaterialTheme.typography.labelLarge
            )
            // The context JSON must hold "title", "text" and "excerpt". When excerpt is true, an
            // ellipsis is added to mark the text as shortened.
            val context = c.context
            StoryValue(
                context.getString("title"),
                context.getString("text") + if (context.getBoolean("excerpt")) "…" else "",
                "$tag-context",
                onExact
            )
            Text(
                text = (if (en) "Your clarification · " else "Ваше уточнение · ") +
                    judgmentLabel(c.judgment, en),
                style = MaterialTheme.typography.titleSmall
            )
            // As in the list rows, an empty explanation is not shown.
            if (c.text.isNotEmpty()) {
                StoryValue(
                    if (en) "Explanation" else "Пояснение",
                    c.text,
                    "$tag-text",
                    onExact
                )
            }
            // The link is offered only when the clarification came from a report other than the
            // one on screen. It passes that source id to onVersion.
            if (c.source != report) {
                TextButton(
                    onClick = { onVersion(c.source) },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) {
                    Text(
                        if (en) "Open the version with this conclusion"
                        else "Открыть версию с этим выводом"
                    )
                }
            }
        }
    }
}

/**
 * Menu listing two groups. The first is placement's prior clarifications from the store. The
 * second is document clarifications whose slide id matches no slide in the current document.
 * priorCount adds up the same two groups.
 */
@Composable
fun PriorClarifications(
    view: StoryClarifications?,
    doc: JSONObject,
    en: Boolean,
    report: String,
    onDismiss: () -> Unit,
    onExact: (Pair<String, String>) -> Unit,
    onVersion: (String) -> Unit
) {
    // Set of the document's current slide ids. An original whose slide is not in this set has
    // nowhere to attach, so it is listed here as an orphan.
    val current = doc.getJSONArray("slides").objects().map { it.getString("id") }.toSet()
    val orphans = doc.getJSONArray("clarifications").objects()
        .filterNot { it.getString("slide") in current }
    val title = if (en) "Earlier clarifications" else "Прежние уточнения"
    StoryMenu(title, onDismiss) {
        val prior = view?.placement?.prior.orEmpty()
        items(prior, key = { "prior-${it.id}" }) { clarification ->
            EarlierClarification(
                clarification,
                en,
                report,
                onExact,
                onVersion,
                "story-prior-clarification-${clarification.id}"
            )
        }
        // Orphans are drawn inline, not through EarlierClarification, because they are raw
        // document JSON rather than Clarification values.
        items(orphans) { original ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("story-orphan-clarification-${original.getString("slide")}"),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                )
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text(
                        (if (en) "Original clarification · " else "Исходное уточнение · ") +
                            judgmentLabel(original.getString("judgment"), en),
                        style = MaterialTheme.typography.titleMedium
                    )
                    StoryValue(
                        if (en) "Clarification" else "Уточнение",
                        original.getString("text"),
                        "story-orphan-clarification-${original.getString("slide")}-text",
                        onExact
                    )
                    Text(
                        if (en) "This source version is outside the current diary copy."
                        else "Исходная версия снаружи текущей копии дневника.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Counts the entries PriorClarifications would list. For example, 2 prior placements plus 1 orphan
 * gives 3, and a null view counts only orphans.
 */
fun priorCount(view: StoryClarifications?, doc: JSONObject): Int {
    val current = doc.getJSONArray("slides").objects().map { it.getString("id") }.toSet()
    return (view?.placement?.prior?.size ?: 0) +
        doc.getJSONArray("clarifications").objects().count { it.getString("slide") !in current }
}

/**
 * Dialog that edits one target's clarification. The form fills once, saves run one at a time, and
 * a changed stored version leads to a choice between the user's text and the saved one.
 */
@Composable
fun ClarificationEditor(
    g: PreviewGraph,
    target: ClarificationTarget,
    imported: JSONObject?,
    en: Boolean,
    onDismiss: () -> Unit
) {
    val store = remember(g) { ClarificationStore(g.store) }
    val scope = rememberCoroutineScope()
    // Every piece of state below is keyed by scope, report and slide together. Opening the editor
    // for a different target starts from a fresh form and baseline.
    val key = "${target.scope}|${target.report}|${target.slide}"
    // Form fields and the baseline use rememberSaveable, so a configuration change keeps the
    // user's typing. Loaded data, busy and messages use plain remember and are read again.
    var judgment by rememberSaveable(key) { mutableStateOf("partly") }
    var text by rememberSaveable(key) { mutableStateOf("") }
    var filled by rememberSaveable(key) { mutableStateOf(false) }
    var seenJson by rememberSaveable(key) { mutableStateOf<String?>(null) }
    var seenNone by rememberSaveable(key) { mutableStateOf(false) }
    var current by remember(key) { mutableStateOf<Clarification?>(null) }
    var loaded by remember(key) { mutableStateOf(false) }
    var comparing by remember(key) { mutableStateOf(false) }
    var message by remember(key) { mutableStateOf<String?>(null) }
    var busy by remember(key) { mutableStateOf(false) }
    // Collecting the store's change flow makes the load effect below run again whenever the store
    // changes.
    val changes by g.store.changes.collectAsState()

    // Rebuilds the version the form was filled from, so a save can tell whether it changed since.
    fun shown(clarification: Clarification?): Clarification? {
        // seenNone means the form was filled when no clarification existed, so the baseline is
        // null. With no recorded baseline at all, the passed clarification is used as it is.
        if (seenNone) return null
        val seen = seenJson ?: return clarification
        val saved = JSONObject(seen)
        // The status is set to "conflict" when the recorded version needed a choice, and to
        // "synced" otherwise.
        return Clarification(
            saved.getString("id"),
            0L,
            0L,
            saved.getJSONObject("body"),
            if (saved.getBoolean("choice")) "conflict" else "synced",
            null
        )
    }

    // The baseline is kept as a JSON string so that rememberSaveable can store it. seenNone
    // separates "saw no clarification" from "nothing recorded yet".
    fun markSeen(clarification: Clarification?) {
        if (clarification == null) {
            seenJson = null
            seenNone = true
            return
        }
        seenJson = json(
            "id" to clarification.id,
            "body" to clarification.body,
            "choice" to clarification.needsChoice
        ).toString()
        seenNone = false
    }

    // Reads the stored version off the main thread on every key or store change. Only the first
    // successful read fills the form, so later syncs refresh current without overwriting what the
    // user typed.
    LaunchedEffect(key, changes) {
        try {
            val loadedCurrent = withContext(Dispatchers.IO) { store.editor(target) }
            current = loadedCurrent
            loaded = true
            // filled is saveable, so the form is not filled again after a configuration change
            // either.
            if (!filled) {
                filled = true
                markSeen(loadedCurrent)
                // Prefers the stored clarification. Imported values are used only when nothing is
                // stored.
                if (loadedCurrent != null) {
                    judgment = loadedCurrent.judgment
                    text = loadedCurrent.text
                } else if (imported != null) {
                    // An imported judgment is taken only if it is one of JUDGMENTS, and imported
                    // text only if it is 2000 characters or fewer. For example, 2500 characters of
                    // imported text leave the field empty, and the note below explains that the
                    // original is kept.
                    imported.optString("judgment")
                        .takeIf { it in ClarificationStore.JUDGMENTS }
                        ?.let { judgment = it }
                    imported.optString("text")
                        .takeIf { it.length <= 2000 }
                        ?.let { text = it }
                }
            }
            // A stored version that needs a choice opens the comparison straight away.
            if (loadedCurrent?.needsChoice == true) comparing = true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            message = refusal(null, en)
        }
    }
    // Runs one save action at a time. A second tap while busy is ignored, and the previous message
    // is cleared before the new attempt.
    fun act(save: () -> Unit) {
        if (busy) return
        busy = true
        message = null
        scope.launch {
            try {
                // After a successful save, the stored version is read again and the dialog closes.
                // Any refusal keeps the dialog open, and the mapped message is shown instead.
                withContext(Dispatchers.IO) { save() }
                current = withContext(Dispatchers.IO) { store.editor(target) }
                comparing = false
                onDismiss()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: ClarificationRefused) {
                message = refusal(failure.code, en)
            } catch (_: Exception) {
                message = refusal(null, en)
            } finally {
                // busy is reset in every outcome, including a refusal. Otherwise the buttons would
                // stay disabled.
                busy = false
            }
        }
    }
    // Tapping outside or pressing back does nothing while a save runs. The Cancel button is
    // disabled on the same condition.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        StoryTheme {
            PageSystemBars(MaterialTheme.colorScheme.surface)
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface
            ) {
                // The safe-drawing and IME insets plus vertical scroll keep the text field and
                // buttons reachable above the keyboard. selectableGroup groups the radio rows for
                // accessibility.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp)
                        .selectableGroup()
                        .testTag("story-clarification-editor"),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        if (en) "Clarify the conclusion" else "Уточнить вывод",
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Text(
                        archivePreview(target.title),
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (target.text.isNotEmpty()) {
                        Text(
                            archivePreview(target.text),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Shown when imported text was too long to load into the field, so the user
                    // knows the original is not lost.
                    if (imported != null && imported.optString("text").length > 2000) {
                        Text(
                            if (en) {
                                "The original clarification is kept separately and is not changed."
                            } else {
                                "Исходное уточнение сохранено отдельно и не изменяется."
                            },
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    if (!loaded) {
                        Text(
                            if (en) "Reading…" else "Чтение…",
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    // The whole row is the selectable target with the RadioButton role. The
                    // RadioButton itself has a null onClick, so a tap anywhere on the row picks
                    // that judgment.
                    ClarificationStore.JUDGMENTS.forEach { stable ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = judgment == stable,
                                    enabled = !busy,
                                    role = Role.RadioButton,
                                    onClick = { judgment = stable }
                                )
                                .testTag("story-judgment-$stable"),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = judgment == stable, onClick = null)
                            Text(
                                judgmentLabel(stable, en),
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp)
                            )
                        }
                    }
                    // Each edit passes through ClarificationStore.excerpt with a limit of 2000,
                    // and only the first element of its result is kept. The counter shows the
                    // resulting length against 2000.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = ClarificationStore.excerpt(it, 2000).first },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("story-clarification-text"),
                        enabled = !busy,
                        label = { Text(if (en) "Optional explanation" else "Пояснение необязательно") },
                        supportingText = { Text("${text.length}/2000") },
                        minLines = 3
                    )
                    // Copied to a local val so that the null check below smart-casts. current is a
                    // delegated var, so it cannot be smart-cast directly.
                    val clarification = current
                    if (comparing && clarification != null) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("story-clarification-comparison"),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Until the other device's version is ready, only a waiting note
                                // is shown. Both choice buttons stay disabled.
                                if (!clarification.choiceReady) {
                                    Text(
                                        if (en) {
                                            "The version saved on another device is still loading. Your text stays in the form."
                                        } else {
                                            "Версия с другого устройства ещё загружается. Ваш текст остаётся в форме."
                                        },
                                        modifier = Modifier.testTag("story-clarification-waiting"),
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                } else {
                                    // Shows the canonical body when there is one, and falls back
                                    // to body otherwise.
                                    val saved = clarification.canonical ?: clarification.body
                                    Text(
                                        if (en) "Saved version" else "Сохранённая версия",
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                    Text(
                                        judgmentLabel(saved.getString("judgment"), en),
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    if (saved.getString("text").isNotEmpty()) {
                                        Text(archivePreview(saved.getString("text")))
                                    }
                                }
                            }
                        }
                    }
                    message?.let {
                        Text(
                            it,
                            modifier = Modifier.testTag("story-clarification-message"),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // In comparison mode, the user either saves their form over the current stored
                    // version or keeps the stored one. Either path then closes the dialog through
                    // act.
                    if (comparing && clarification != null) {
                        Button(
                            onClick = { act { store.save(target, clarification, judgment, text, true) } },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("story-clarification-keep-mine"),
                            enabled = !busy && clarification.choiceReady
                        ) { Text(if (en) "Save mine" else "Сохранить моё") }
                        // Keeping the saved version is enabled only when the clarification's rev
                        // is above zero and the choice is ready.
                        OutlinedButton(
                            onClick = { act { store.keepSaved(target, clarification) } },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("story-clarification-keep-saved"),
                            enabled = !busy && clarification.rev > 0 && clarification.choiceReady
                        ) { Text(if (en) "Keep the saved one" else "Оставить сохранённое") }
                    } else {
                        // A normal save passes the form's baseline from shown(current), not the
                        // latest loaded version. This lets the store see whether the clarification
                        // moved since the form was filled.
                        Button(
                            onClick = {
                                act {
                                    try {
                                        store.save(target, shown(current), judgment, text)
                                    } catch (refused: Exception) {
                                        // A refusal is always rethrown. A moved version is loaded
                                        // first, kept as the new baseline and shown for
                                        // comparison, so the user chooses which one stays.
                                        if (SaveRebase.moved(refused)) {
                                            // This runs inside act's save lambda, and so on the IO
                                            // dispatcher. The reload finishes before the refusal
                                            // reaches act.
                                            val latest = store.editor(target)
                                            markSeen(latest)
                                            current = latest
                                            comparing = true
                                        }
                                        // After the rethrow, act maps the refusal to a message
                                        // while the comparison stays open.
                                        throw refused
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .testTag("story-clarification-save"),
                            enabled = !busy && loaded
                        ) { Text(if (en) "Save" else "Сохранить") }
                    }
                    // Closes the dialog without saving. It is disabled while a save runs, matching
                    // the dismiss guard on the dialog.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = !busy
                    ) { Text(if (en) "Cancel" else "Отмена") }
                }
            }
        }
    }
}
