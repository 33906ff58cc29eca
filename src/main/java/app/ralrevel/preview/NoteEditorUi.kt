/*
 * Shows a screen for creating or editing one note of a day, with an optional end time. NoteEditor
 * keeps the title, body, body-replacement consent, author time and end in saveable state keyed by
 * `key`. On save it builds a NoteEdit through noteEdit and a NoteEnd.Edit, then runs saveNoteEntry
 * in the composable's coroutine scope. NoteEndField writes its validity into a map that NoteEditor
 * provides through LocalAuthorValidity. A false value in that map disables the save button. Two
 * Savers turn nullable AuthorTime and Instant values into strings, with an empty string standing
 * for null.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Saves the canonical JSON of the wire form. A null value saves as an empty string, and restore
 * turns an empty string back into null.
 */
private val NullableAuthorTimeSaver = Saver<AuthorTime?, String>(
    save = { it?.wire()?.let(::canonical).orEmpty() },
    restore = { if (it.isEmpty()) null else AuthorTime.read(JSONObject(it)) },
)
/**
 * Encodes as "epochSecond:nano". For example, half a second before the epoch is stored as
 * "-1:500000000", because nano is always non-negative.
 */
private val NullableInstantSaver = Saver<Instant?, String>(
    save = { it?.let { value -> "${value.epochSecond}:${value.nano}" }.orEmpty() },
    restore = {
        if (it.isEmpty()) null else {
            // A string written by save holds exactly one ':', so the destructuring gets both
            // parts. A minus sign stays on the seconds part.
            val (secs, nanos) = it.split(':')
            // The nano adjustment rebuilds the exact instant. For example, "-1:500000000" restores
            // to epoch minus 0.5 s.
            Instant.ofEpochSecond(secs.toLong(), nanos.toLong())
        }
    },
)

/**
 * Заголовок и текст, которые уходят в правку; null — поле не передаётся.
 */
fun noteEdit(
    selected: DayEntry?,
    title: String,
    text: String,
    replaceUnloaded: Boolean,
): NoteEdit {
    // A body counts as unloaded when the entry has a long original or its text is still pending.
    // NoteEditor computes the same flag to hide that body, so the two must stay in step.
    val replacingUnloaded = selected?.let { it.longText != null || it.textPending } == true
    // For a default title, an empty field sends null, which keeps the default. For a new entry,
    // the body is always sent. For an unloaded body, null keeps the original unless replacement
    // was confirmed. For a loaded body, null is sent when it is unchanged; a stored null text
    // counts as "". An empty body that is sent clears the text.
    return NoteEdit(
        title = if (selected?.titleDefault == true && title.isEmpty()) null else title,
        text = when {
            selected == null -> text
            replacingUnloaded && !replaceUnloaded -> null
            !replacingUnloaded && text == selected.text.orEmpty() -> null
            else -> text
        },
    )
}

/**
 * Builds the editor form and the save action. The current entry and the `key` choose which saved
 * state is used. onSaved and onError are passed unchanged to saveNoteEntry.
 */
@Composable
fun NoteEditor(
    g: PreviewGraph,
    selected: DayEntry?,
    key: String?,
    day: LocalDate,
    initialTime: AuthorTime? = null,
    onClose: () -> Unit,
    onError: (String) -> Unit,
    onSaved: (DayView, ByteArray) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val strings = english()
    // Matches the rule in noteEdit, so the UI hides exactly the body that noteEdit withholds until
    // replacement is confirmed.
    val replacingUnloadedBody = selected?.let { it.longText != null || it.textPending } == true
    // Keying by `key` resets the field state when another entry is edited.
    var title by rememberSaveable(key) {
        // A default title starts as an empty field. Saving it empty keeps the default, because
        // noteEdit sends null.
        mutableStateOf(selected?.takeIf { !it.titleDefault }?.title.orEmpty())
    }
    var body by rememberSaveable(key) {
        // An unloaded body starts empty, so the original is never loaded into the field.
        mutableStateOf(if (replacingUnloadedBody) "" else selected?.text.orEmpty())
    }
    // Явное согласие заменить длинный или ещё не загруженный текст.
    var confirmedBodyReplacement by rememberSaveable(key) { mutableStateOf(false) }
    val timing = selected?.timing
    // An end equal to the start is treated as no end. The save step compares against this value to
    // decide whether the end changed.
    val initialEnd = timing?.end?.takeIf { it != timing.start }
    var newTime by rememberSaveable(key, stateSaver = NullableAuthorTimeSaver) {
        mutableStateOf(initialTime)
    }
    // Only the existing-entry branch reads and edits `end`. New entries take their end from
    // newTime.
    var end by rememberSaveable(key, stateSaver = NullableInstantSaver) {
        mutableStateOf(initialEnd)
    }
    // Maps a field tag to whether it is valid. An empty map counts as valid, because all() on no
    // values is true.
    val authorValid = remember(key) { mutableStateMapOf<String, Boolean>() }
    // Not saveable and not keyed. saveNoteEntry resets it through setSaving.
    var saving by remember { mutableStateOf(false) }

    EntryPage(
        title = if (selected == null) tr("Новая запись", "New entry") else tr("Редактирование", "Editing"),
        kind = "note",
        busy = saving,
        onBack = onClose,
        tag = "note-editor",
    ) {
        EntryHeading("note", if (selected == null) tr("Новая заметка", "New note") else tr("Заметка", "Note"))
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            leadingIcon = { FieldIcon(EntryField.TITLE) },
            label = { Text(tr("Заголовок", "Title")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            colors = entryFieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("note-title"),
        )
        // Длинный или ещё не загруженный текст не показываем в поле.
        if (selected != null && replacingUnloadedBody && !confirmedBodyReplacement) {
            DetailSection(modifier = Modifier.testTag("note-body-kept")) {
                // Size is shown in KB, for example 3072 bytes gives 3072 / 1024.0 = 3.0. When
                // there is no long original, the text must be pending.
                val original = selected.longText?.let {
                    tr("Текст: длинный оригинал · ", "Text: long original · ") +
                        DayFormat.number(it.bytes / 1024.0, strings) + tr(" КБ", " KB")
                } ?: tr("Текст: оригинал ещё загружается", "Text: the original is still downloading")
                Text(original, style = MaterialTheme.typography.titleSmall)
                Text(
                    tr(
                        "Сохранится без изменений вместе с новым заголовком.",
                        "It is kept unchanged with the new title.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Confirming switches to the text field with an empty body. The save then sends
                // that body, because replaceUnloaded becomes true.
                TextButton(
                    onClick = {
                        confirmedBodyReplacement = true
                        body = ""
                    },
                    enabled = !saving,
                    modifier = Modifier.testTag("note-body-replace"),
                ) { Text(tr("Заменить текст", "Replace text")) }
            }
        } else {
            if (selected != null && replacingUnloadedBody) {
                Text(
                    tr(
                        "Новый текст полностью заменит прежний оригинал; пустое поле очистит текст.",
                        "The new text fully replaces the previous original; an empty field clears the text.",
                    ),
                    modifier = Modifier.testTag("note-body-replacing"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                leadingIcon = { FieldIcon(EntryField.TEXT) },
                label = { Text(tr("Текст", "Text")) },
                minLines = 3,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                colors = entryFieldColors(),
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).testTag("note-body"),
            )
            // Going back to keeping the original also clears whatever was typed, so noteEdit again
            // sends null for the body.
            if (selected != null && replacingUnloadedBody) {
                TextButton(
                    onClick = { confirmedBodyReplacement = false; body = "" },
                    enabled = !saving,
                    modifier = Modifier.testTag("note-body-keep"),
                ) { Text(tr("Оставить исходный текст", "Keep original text")) }
            }
        }
        // newTime is a delegated property, so Kotlin cannot smart-cast it after the null check;
        // the code uses !! instead.
        if (selected == null && newTime != null) {
            CompositionLocalProvider(LocalAuthorValidity provides authorValid) {
                AuthorTimeFields(
                    value = newTime!!,
                    takenAt = false,
                    trustedIanaZones = true,
                    onChange = { newTime = it },
                )
            }
            Text(
                tr("Часовой пояс: ", "Time zone: ") + newTime!!.zone,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (timing != null) {
            // An existing timed entry shows its start read-only; only its end can be edited.
            val (startDate, startTime) = HumanDates.dateTimeNumeric(timing.start, timing.zone)
            Text(
                tr("Начало: ", "Start: ") + startDate + " " + startTime,
                modifier = Modifier.testTag("note-start"),
                style = MaterialTheme.typography.titleSmall,
            )
            CompositionLocalProvider(LocalAuthorValidity provides authorValid) {
                NoteEndField(
                    start = timing.start,
                    zone = timing.zone,
                    value = end,
                    enabled = !saving,
                    onChange = { end = it },
                )
            }
        } else if (selected == null) {
            Text(
                tr(
                    "Для другой даты заметка добавляется в начало её сохранённого дня.",
                    "For another date, the note is placed at the start of its saved day.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An existing entry may be saved with blank fields, but a new one needs a non-blank title
        // or body. Any invalid time field blocks saving.
        val canSave = !saving &&
            (selected != null || title.isNotBlank() || body.isNotBlank()) &&
            authorValid.values.all { it } // ошибки полей времени блокируют сохранение
        val save: () -> Unit = {
            saving = true
            val edit = noteEdit(selected, title, body, confirmedBodyReplacement)
            // Новая запись берёт конец из времени автора; у существующей он уходит, только если изменён.
            val noteEnd = if (selected == null) newTime?.end?.let { NoteEnd.Edit.Set(it) } ?: NoteEnd.Edit.Untouched
            else if (end != initialEnd) NoteEnd.Edit.Set(end) else NoteEnd.Edit.Untouched
            scope.launch {
                // `saving` is set before the launch, so a second tap is disabled while the save
                // runs. newTime is passed for existing entries too.
                saveNoteEntry(
                    graph = g,
                    selected = selected,
                    date = day,
                    edit = edit,
                    newEnd = noteEnd,
                    newTime = newTime,
                    onClose = onClose,
                    onChanged = onSaved,
                    onError = onError,
                    setSaving = { saving = it },
                )
            }
        }
        Button(
            onClick = save,
            enabled = canSave,
            modifier = Modifier.fillMaxWidth().testTag("note-save"),
        ) { Text(if (selected == null) tr("Сохранить запись", "Save entry") else tr("Сохранить изменения", "Save changes")) }
    }
}

/**
 * Edits an optional end after `start`. It offers a date-time picker, a clear action and an exact
 * text input. Only valid ends reach onChange, and its error state is published under "note-end" in
 * LocalAuthorValidity.
 */
@Composable
fun NoteEndField(
    start: Instant,
    zone: String,
    value: Instant?,
    enabled: Boolean,
    onChange: (Instant?) -> Unit,
) {
    // An unknown zone id falls back to the system default zone. The result is recomputed only when
    // `zone` changes.
    val zoneId = remember(zone) { runCatching { ZoneId.of(zone) }.getOrDefault(ZoneId.systemDefault()) }
    var picking by rememberSaveable { mutableStateOf(false) }
    var advanced by rememberSaveable { mutableStateOf(false) }
    // The initial value is taken once. After that, setEnd keeps this text in sync for changes that
    // do not come from typing.
    var exactText by rememberSaveable {
        mutableStateOf(value?.atZone(zoneId)?.toLocalDateTime()?.toString().orEmpty())
    }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    val authorValid = LocalAuthorValidity.current
    val endInvalid = tr("Конец должен быть позже начала", "The end must be after the start")
    val invalid = tr("Проверьте дату и время", "Check the date and time")
    // An invalid end only sets the error; onChange is not called, so the parent keeps its last
    // valid end. The fromExact flag keeps the user's typed text from being replaced with its
    // normalised form.
    val setEnd = { instant: Instant?, fromExact: Boolean ->
        if (!NoteEnd.valid(start, instant)) {
            error = endInvalid
        } else {
            error = null
            if (!fromExact) exactText = instant?.atZone(zoneId)?.toLocalDateTime()?.toString().orEmpty()
            onChange(instant)
        }
    }
    // Runs after each successful composition. A shown error therefore makes the map entry false
    // and disables the editor's save button.
    SideEffect { authorValid["note-end"] = error == null }
    val ending = value?.let { HumanDates.dateTimeNumeric(it, zone) }
    DateTimeButtons(
        label = tr("Конец · необязательно", "End · optional"),
        date = ending?.first,
        clock = ending?.second,
        enabled = enabled,
        tag = "note-end",
        onClear = { setEnd(null, false) },
        onPick = { picking = true },
    )
    // Seconds are shown only when the end is not a whole minute. For example, 14:05:30.250 gives
    // "Exact time · 14:05:30.250", while 14:05:00 falls back to the generic caption.
    val exactCaption = value
        ?.atZone(zoneId)
        ?.toLocalDateTime()
        ?.takeIf { it.second != 0 || it.nano != 0 }
        ?.let { tr("Точное время · ", "Exact time · ") + it.format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) }
        ?: tr("Точный ввод · секунды", "Exact input · seconds")
    TextButton(
        onClick = { advanced = !advanced },
        enabled = enabled,
        modifier = Modifier.testTag("note-end-exact-toggle"),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) { Text(if (advanced) tr("Скрыть точный ввод", "Hide exact input") else exactCaption) }
    if (advanced) {
        OutlinedTextField(
            value = exactText,
            onValueChange = { text ->
                exactText = text
                if (text.isBlank()) {
                    // A blank field asks to clear the end. It is still checked by NoteEnd.valid
                    // like any other value.
                    setEnd(null, true)
                } else {
                    // The text is parsed as an ISO local date-time in zoneId. A parse failure
                    // shows `invalid` and leaves the parent value as it was.
                    runCatching { LocalDateTime.parse(text).atZone(zoneId).toInstant() }
                        .onSuccess { setEnd(it, true) }
                        .onFailure { error = invalid }
                }
            },
            leadingIcon = { FieldIcon(EntryField.TIME) },
            label = { Text(tr("Дата и время конца", "End date and time")) },
            supportingText = { Text(tr("ГГГГ-ММ-ДДTЧЧ:ММ[:сс.ммм]", "YYYY-MM-DDTHH:MM[:ss.SSS]")) },
            singleLine = true,
            enabled = enabled,
            colors = entryFieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("note-end-exact"),
        )
    }
    error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("note-end-error"),
        )
    }
    // The picker opens at the current end, or at the start when there is no end yet.
    if (picking) {
        AuthorClockPicker(value ?: start, zone, { picking = false }) { updated ->
            picking = false
            // The picked value is read in zoneId and goes through the same validation as the other
            // inputs. The exact text is refreshed because fromExact is false.
            setEnd(updated.atZone(zoneId).toInstant(), false)
        }
    }
}
