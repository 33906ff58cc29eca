/*
 * Shows a bottom-sheet form for creating or editing a goal. Its fields live in saveable state,
 * seeded from a stored JSON draft when one parses and otherwise from the editor's body. Every edit
 * marks the field dirty and pushes a full JSON snapshot through onDraftChange, so the draft
 * outlives a trip to the assistant or a dismissal. Saving runs submitGoal on the IO dispatcher.
 * Success clears the draft, calls g.enqueue and onSaved; a "stale_editor" failure flags the form
 * stale and offers a comparison whose dialog can resubmit against the latest editor. Custom dates
 * and the comparison open as separate dialogs, driven by showDatesSheet and conflictLatest.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The whole body runs inside key with the same mode:id string as draftKey. Switching to another
 * mode or editor therefore starts a fresh composition group instead of reusing the previous goal's
 * remembered values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GoalFormSheet(
    g: PreviewGraph,
    mode: String,
    editor: PersonalEditor,
    currentDay: LocalDate,
    initialDraftJson: String?,
    initialOpenCustomDates: Boolean,
    english: Boolean,
    palette: GoalsPalette,
    onCustomDatesConsumed: () -> Unit = {},
    onDraftChange: (String, String?) -> Unit,
    onAssistant: (String) -> Unit,
    onSaved: (String) -> Unit,
    onDismiss: () -> Unit
): Unit? = key("$mode:${editor.id}") {
    // Identifies the draft on every onDraftChange call. For example, mode "edit" with editor id 7
    // gives "edit:7".
    val draftKey = "$mode:${editor.id}"
    val isNew = mode == "new"
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    val dayDark = LocalDayDark.current
    // Parsed once per draftKey. Malformed JSON becomes null through runCatching, so every init
    // function below falls back to the editor's own values.
    val draft = remember(draftKey) { initialDraftJson?.let { runCatching { JSONObject(it) }.getOrNull() } }
    // When a draft exists, its base is used even if the key is absent; the canonical editor body
    // is used only when there is no draft at all.
    fun initBase(): String = draft?.optString("base") ?: canonical(editor.body)
    fun initRev(): Long = draft?.optLong("rev", editor.rev) ?: editor.rev
    fun initGen(): Long = draft?.optLong("gen", editor.generation) ?: editor.generation
    fun initText(): String = draft?.optString("text", editor.body.optString("text", "")) ?: editor.body.optString("text", "")
    fun initPeriod(): String = draft?.optString("period", editor.body.optString("period", "WEEK")) ?: editor.body.optString("period", "WEEK")
    fun initStart(): String = draft?.optString("start", editor.body.optString("start", "")) ?: editor.body.optString("start", "")
    fun initEnd(): String = draft?.optString("end", editor.body.optString("end", "")) ?: editor.body.optString("end", "")
    // A new goal starts with all four fields dirty so every value is sent. An existing goal starts
    // clean, so only fields the user touches are sent.
    fun initDirty(): String = draft?.optString("dirty") ?: if (isNew) "text,period,start,end" else ""
    var loadedKey by rememberSaveable(draftKey) { mutableStateOf(draftKey) }
    // Carried unchanged into every pushed draft and every submit; no handler in this form rewrites
    // it after loading.
    var base by rememberSaveable(draftKey) { mutableStateOf(initBase()) }
    // The revision and generation the save expects. They come from the draft when present, so a
    // restored draft keeps the version it was started against.
    var expectedRev by rememberSaveable(draftKey) { mutableLongStateOf(initRev()) }
    var expectedGen by rememberSaveable(draftKey) { mutableLongStateOf(initGen()) }
    var text by rememberSaveable(draftKey) { mutableStateOf(initText()) }
    var period by rememberSaveable(draftKey) { mutableStateOf(initPeriod()) }
    var start by rememberSaveable(draftKey) { mutableStateOf(initStart()) }
    var end by rememberSaveable(draftKey) { mutableStateOf(initEnd()) }
    var dirty by rememberSaveable(draftKey) { mutableStateOf(initDirty()) }
    var error by rememberSaveable(draftKey) { mutableStateOf<String?>(null) }
    var stale by rememberSaveable(draftKey) { mutableStateOf(false) }
    // Seeded from initialOpenCustomDates, so a caller can open the sheet straight into the dates
    // dialog.
    var showDatesSheet by rememberSaveable(draftKey) { mutableStateOf(initialOpenCustomDates) }
    // Kept in plain remember rather than rememberSaveable, so an in-flight flag and an open
    // comparison do not survive state restoration; busy comes back false.
    var busy by remember { mutableStateOf(false) }
    var conflictLatest by remember { mutableStateOf<PersonalEditor?>(null) }
    // Reload every field when the sheet switches to another draft.
    if (loadedKey != draftKey) {
        // The new key is stored first, so this reload block runs only once per switch rather than
        // on every recomposition.
        loadedKey = draftKey
        base = initBase()
        expectedRev = initRev()
        expectedGen = initGen()
        text = initText()
        period = initPeriod()
        start = initStart()
        end = initEnd()
        dirty = initDirty()
        error = null
        stale = false
        showDatesSheet = initialOpenCustomDates
    }
    // Reports the custom-dates request back once per draftKey and flag value. The dialog itself is
    // already open from showDatesSheet's initial value.
    LaunchedEffect(draftKey, initialOpenCustomDates) {
        if (initialOpenCustomDates) onCustomDatesConsumed()
    }
    // Every argument defaults to the current field. Handlers call mark before push, so the dirty
    // default already includes the field just edited.
    fun push(
        nextText: String = text,
        nextPeriod: String = period,
        nextStart: String = start,
        nextEnd: String = end,
        nextDirty: String = dirty
    ) {
        onDraftChange(
            draftKey,
            canonical(
                json(
                    "base" to base,
                    "rev" to expectedRev,
                    "gen" to expectedGen,
                    "text" to nextText,
                    "period" to nextPeriod,
                    "start" to nextStart,
                    "end" to nextEnd,
                    "dirty" to nextDirty
                )
            )
        )
    }
    // Merges fields into the comma list without duplicates, dropping the empty piece that
    // splitting "" yields. For example, "" then mark("period","start","end") gives
    // "period,start,end"; a later mark("start","end") leaves it unchanged.
    fun mark(vararg field: String) {
        dirty = (dirty.split(',').filter(String::isNotEmpty) + field).distinct().joinToString(",")
    }
    fun patchedBody(source: JSONObject): JSONObject = JSONObject(source.toString()).also {
        val dirtyValues = dirty.split(',').filter(String::isNotEmpty).toSet()
        if (isNew || "text" in dirtyValues) it.put("text", text)
        if (isNew || "period" in dirtyValues) it.put("period", period)
        if (isNew || "start" in dirtyValues) it.put("start", start)
        if (isNew || "end" in dirtyValues) it.put("end", end)
        if (isNew) {
            it.put("type", "goal")
            it.put("completed", false)
            it.put("sourceKey", JSONObject.NULL)
            it.put("sourceRevision", JSONObject.NULL)
        }
    }

    // Plain saves use action "put". The restore button passes "restore", and the comparison dialog
    // passes the freshly loaded editor as freshEditor.
    fun submit(freshEditor: PersonalEditor? = null, action: String = "put") {
        // Disables both submit buttons until the coroutine finishes, so a second tap cannot start
        // an overlapping save.
        busy = true
        error = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // submitGoal receives new state holders seeded with the current values, not
                    // the sheet's own delegated states.
                    submitGoal(
                        freshEditor, editor, mutableLongStateOf(expectedRev), mutableLongStateOf(expectedGen), mutableStateOf(base), g, action,
                        isNew, mutableStateOf(dirty), mutableStateOf(text), mutableStateOf(period), mutableStateOf(start), mutableStateOf(end),
                    )
                }
            }.onSuccess { meta ->
                onDraftChange(draftKey, null)
                // Runs only after a successful submit, right after the stored draft for this key
                // is cleared with null.
                g.enqueue()
                onSaved(meta)
            }.onFailure {
                // Cancellation is rethrown so the coroutine ends normally instead of being shown
                // as a save error.
                if (it is CancellationException) throw it
                // Only a failure whose message is exactly "stale_editor" marks the form stale. Any
                // other failure resets stale to false and shows its own message.
                stale = it.message == "stale_editor"
                error = if (stale) {
                    if (english) "Data changed. Your draft is kept; compare current state." else "Данные изменились. Черновик сохранён; сравните текущее состояние."
                } else {
                    // A failure with no message gets a localized fallback that tells the user the
                    // draft is kept, which holds because the draft is cleared only on success.
                    it.message ?: if (english) "Save did not finish; your draft is kept." else "Сохранение не завершено; черновик сохранён."
                }
            }
            // Reached after either outcome, re-enabling the buttons.
            busy = false
        }
    }
    // Loads the current goal state for this editor id on the IO dispatcher. Success fills
    // conflictLatest, which opens the comparison dialog at the end of this function; failure only
    // sets error and leaves stale as it was.
    fun compareLatest() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { g.personal.comparison(editor.id, "goal") } }.onSuccess { conflictLatest = it }
                .onFailure {
                    if (it is CancellationException) throw it
                    error = it.message ?: if (english) "Could not load the current state." else "Не удалось загрузить текущее состояние."
                }
        }
    }
    // An empty or unparseable date falls back to currentDay, so the custom-dates row always has
    // two dates to format. A new goal with an empty start shows today.
    val startDate = runCatching { LocalDate.parse(start) }.getOrNull() ?: currentDay
    val endDate = runCatching { LocalDate.parse(end) }.getOrNull() ?: currentDay
    // Dismissing calls onDismiss and clears nothing. The pushed draft stays with the caller and
    // can seed the form again.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
        containerColor = colorScheme.background,
    ) {
        // imePadding lifts the whole column, including the save button, above the soft keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .testTag("goals-editor"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            EntrySheetTopBar {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(44.dp).testTag("goal-form-close"),
                ) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = if (english) "Close" else "Закрыть",
                        modifier = Modifier.size(22.dp),
                        tint = colorScheme.onSurface,
                    )
                }
            }
            // weight with fill = false lets the scrolling form shrink when space is short, keeping
            // the save Box below it on screen, without stretching a short form.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
            Text(
                text = if (isNew)
                    (if (english) "New goal" else "Новая цель")
                else
                    (if (english) "Edit goal" else "Изменить цель"),
                modifier = Modifier.padding(horizontal = 4.dp).testTag("goal-form-title"),
                color = colorScheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = onest,
                lineHeight = 28.sp,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (english) "What do you want to achieve?" else "Чего хотите достичь?",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = onest,
                    lineHeight = 18.sp,
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; mark("text"); push(nextText = it) },
                    placeholder = { Text(if (english) "For example, three runs" else "Например, три пробежки") },
                    modifier = Modifier.fillMaxWidth().testTag("goal-text"),
                    minLines = 3,
                    shape = RoundedCornerShape(16.dp),
                    colors = entryFieldColors(),
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (english) "Period" else "Срок",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = onest,
                    lineHeight = 18.sp,
                )
                // Choosing a period replaces start and end with the standard span computed from
                // currentDay. All three fields are marked dirty, so earlier custom dates are
                // overwritten on save.
                GoalHorizonTiles(period, currentDay, english, dayDark, palette) { nextPeriod ->
                    val standardSpan = GoalCalendar.standardPeriod(currentDay, nextPeriod)
                    period = nextPeriod
                    start = standardSpan.start.toString()
                    end = standardSpan.end.toString()
                    mark("period", "start", "end")
                    push(nextPeriod = nextPeriod, nextStart = start, nextEnd = end)
                }
            }
            // Opens the custom dates dialog; the dates are only changed when that dialog confirms.
            Surface(
                onClick = { showDatesSheet = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp)
                    .heightIn(min = 48.dp)
                    .testTag("goal-form-custom-dates"),
                shape = RoundedCornerShape(16.dp),
                color = palette.cardBg,
                border = BorderStroke(width = 1.dp, color = palette.cardBorder),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 10.dp, top = 12.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.CalendarToday,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = palette.trackNow,
                    )
                    Text(
                        text = if (english) "Custom dates" else "Свои даты",
                        color = colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontFamily = onest,
                    )
                    Text(
                        text = GoalFormat.customDateRange(startDate, endDate, currentDay, english),
                        modifier = Modifier.weight(1f).testTag("goal-form-dates-value"),
                        color = colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontFamily = onest,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = palette.chevron,
                    )
                }
            }
            Surface(
                onClick = { push(); onAssistant(period) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("goal-form-assistant"),
                shape = RoundedCornerShape(16.dp),
                color = palette.cardBg,
                border = BorderStroke(width = 1.dp, color = palette.cardBorder),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 10.dp, top = 12.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = palette.trackNow,
                    )
                    Text(
                        text = if (english) "Formulate with assistant" else "Сформулировать с помощником",
                        modifier = Modifier.weight(1f),
                        color = colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontFamily = onest,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 22.sp,
                    )
                    Icon(
                        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = palette.chevron,
                    )
                }
            }
            // While the editor's status is conflict, retired or blocked, stale is set on every
            // composition, which keeps the compare button visible beside the card.
            if (editor.status in setOf("conflict", "retired", "blocked")) {
                stale = true
                EntryConflictCard(
                    if (english) "Sending requires review. Your local edit is kept." else "Отправка требует сверки. Локальная правка сохранена.",
                )
            }
            // Shown only for an existing goal marked deleted. It sends the same submit path with
            // action "restore".
            if (!isNew && editor.deleted) {
                OutlinedButton(
                    onClick = { submit(action = "restore") },
                    modifier = Modifier.fillMaxWidth().testTag("goal-form-restore"),
                    enabled = !busy,
                    shape = RoundedCornerShape(16.dp),
                ) { Text(if (english) "Restore goal" else "Вернуть цель") }
            }
            error?.let { Text(it, color = colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("goal-form-error")) }
            // Appears only when stale is set, by a "stale_editor" failure or by the status check
            // above, and starts compareLatest.
            if (stale) TextButton(onClick = { compareLatest() }, modifier = Modifier.testTag("goal-form-compare")) {
                Text(if (english) "Compare current state" else "Сравнить текущее состояние")
            }
                Spacer(Modifier.height(4.dp))
            }
            Box(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
            ) {
                // Sends with the defaults: no fresh editor and action "put".
                Button(
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("personal-save"),
                    enabled = !busy,
                    shape = RoundedCornerShape(26.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.checkedFill,
                        contentColor = palette.checkedMark,
                    ),
                ) {
                    Text(
                        text = if (isNew)
                            (if (english) "Add goal" else "Добавить цель")
                        else
                            (if (english) "Save" else "Сохранить"),
                        fontSize = 16.sp,
                        fontFamily = onest,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
    // Drawn outside ModalBottomSheet so it can appear over the sheet. Its confirm handler writes
    // both dates, closes the dialog, marks both fields dirty and pushes, in that order.
    if (showDatesSheet) {
        GoalCustomDatesDialog(
            start,
            end,
            english,
            { showDatesSheet = false },
            { newStart, newEnd ->
                start = newStart
                end = newEnd
                showDatesSheet = false
                mark("start", "end")
                push(nextStart = newStart, nextEnd = newEnd)
            },
        )
    }
    // Confirming clears conflictLatest first, so the dialog closes, then resubmits with the loaded
    // state as freshEditor. Cancelling only closes it and leaves stale and the draft untouched.
    conflictLatest?.let { latest ->
        GoalComparisonDialog(
            latest,
            english,
            true,
            {
                conflictLatest = null
                submit(freshEditor = latest)
            },
            { conflictLatest = null },
        )
    }
}
