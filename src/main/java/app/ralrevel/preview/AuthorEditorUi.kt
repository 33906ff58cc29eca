/*
 * Builds the author editor for sleep, workouts, runs and meals. AuthorEditorScreen loads an
 * AuthorEditor on the IO dispatcher and shows a progress or error page until it arrives, then
 * hands it to AuthorEditorForm. The form keeps the edited value, one changed flag per part and a
 * validity map shared through LocalAuthorValidity. On save, authorEditorContentPatched copies only
 * the flagged parts onto the stored value, submitAuthorEditor writes the result off the main
 * thread, the sync queue is poked, and the entry's day goes to onSaved before onClose. Meals use
 * MealForm with photo and estimate sections, while other kinds use title, text, time and exercise
 * fields.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Time of a new author entry: the chosen start; sleep, workouts and runs need an end, so they get
 * a default length (8 h of sleep, 30 min of exercise); a meal keeps the chosen span.
 */
internal fun defaultAuthorCreateTime(kind: String, initial: AuthorTime): AuthorTime {
    // Only sleep, exercise and run get a default length. Any other kind returns initial unchanged
    // before its end is even checked.
    val length = when (kind) {
        "sleep" -> Duration.ofHours(8)
        "exercise", "run" -> Duration.ofMinutes(30)
        else -> return initial
    }
    // An end that is already set is never overwritten.
    if (initial.end != null) return initial
    // Example: sleep starting at 23:00 gets an end at 07:00 the next day. Its offset is the zone's
    // offset at that end instant, so a clock change during the night is reflected.
    val end = initial.start.plus(length)
    // An invalid zone id gives a null endOffset instead of throwing.
    val offset = runCatching { ZoneId.of(initial.zone).rules.getOffset(end).totalSeconds }.getOrNull()
    return initial.copy(end = end, endOffset = offset)
}

/** The form's edits laid over [latest], the stored value after a move: only the changed parts. */
internal fun authorEditorContentPatched(
    creating: Boolean,
    editor: AuthorEditor,
    mode: String,
    valueState: MutableState<AuthorValue>,
    timeChanged: MutableState<Boolean>,
    exerciseChanged: MutableState<Boolean>,
    mealChanged: MutableState<Boolean>,
    titleChanged: MutableState<Boolean>,
    titleNull: MutableState<Boolean>,
    title: MutableState<String>,
    textChanged: MutableState<Boolean>,
    textNull: MutableState<Boolean>,
    text: MutableState<String>,
    latest: AuthorValue,
): AuthorValue {
    // latest supplies every part whose flag is unset, so stored values of untouched parts are
    // kept. The edited value supplies time, exercise and meal only when their flags are set.
    val edited = valueState.value
    var next = latest
    // Title and text come from their own state rather than from edited. A set null flag writes
    // null instead of the typed string, and the matching Source field becomes false whenever the
    // part is replaced. Example: titleChanged true, titleNull false and title "Run" give title
    // "Run" with titleSource false.
    if (titleChanged.value) next = next.copy(titleSource = false, title = if (titleNull.value) null else title.value)
    if (textChanged.value) next = next.copy(textSource = false, text = if (textNull.value) null else text.value)
    if (timeChanged.value) next = next.copy(time = edited.time)
    if (exerciseChanged.value) next = next.copy(exercise = edited.exercise)
    if (mealChanged.value) next = next.copy(meal = edited.meal)
    return next
}

/**
 * Author editor of a sleep, workout, run or meal: a new entry of [kind] at [initialTime] when
 * [target] is null, else the stored entry. Saving goes through AuthorStore.create/save (and so
 * AuthorOutbox), pokes the sync queue and hands back the day the entry is on.
 */
@Composable
fun AuthorEditorScreen(
    graph: PreviewGraph,
    kind: String,
    initialTime: AuthorTime,
    target: String? = null,
    mode: String = "content",
    onClose: () -> Unit,
    onSaved: (DayView) -> Unit,
) {
    // Keyed on target and kind only, so a different initialTime alone does not reload. runCatching
    // turns a failed load into a Result that is shown below.
    val loaded by produceState<Result<AuthorEditor>?>(null, target, kind) {
        value = runCatching { withContext(Dispatchers.IO) { loadAuthorEditor(target, graph, kind, initialTime) } }
    }
    // editor is null both while loading and after a failed load.
    val editor = loaded?.getOrNull()
    if (editor == null) {
        EntryPage(CoreDayReader.label(kind), kind, false, onClose) {
            // Shows the failure's message, or its class name when the message is null, and
            // otherwise a spinner.
            loaded?.exceptionOrNull()?.let { Text(it.message ?: it.javaClass.simpleName, color = MaterialTheme.colorScheme.error) }
                ?: CircularProgressIndicator()
        }
        return
    }
    // creating is true exactly when there is no target.
    AuthorEditorForm(graph, kind, target == null, editor, mode, onClose, onSaved)
}

@Composable
private fun AuthorEditorForm(
    graph: PreviewGraph,
    kind: String,
    creating: Boolean,
    editor: AuthorEditor,
    mode: String,
    onClose: () -> Unit,
    onSaved: (DayView) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // All form state is keyed on editor, so a new editor instance resets every field and flag. The
    // value starts with editor.time replacing the value's own time.
    val valueState = remember(editor) { mutableStateOf(editor.value.copy(time = editor.time)) }
    // When creating, time, exercise, meal and title count as changed from the start, so their
    // defaults are written even if untouched. Text and the null flags start false either way.
    val timeChanged = remember(editor) { mutableStateOf(creating) }
    val exerciseChanged = remember(editor) { mutableStateOf(creating) }
    val mealChanged = remember(editor) { mutableStateOf(creating) }
    val titleChanged = remember(editor) { mutableStateOf(creating) }
    val titleNull = remember(editor) { mutableStateOf(false) }
    val title = remember(editor) { mutableStateOf(editor.title.orEmpty()) }
    val textChanged = remember(editor) { mutableStateOf(false) }
    val textNull = remember(editor) { mutableStateOf(false) }
    val text = remember(editor) { mutableStateOf(editor.text.orEmpty()) }
    // Child fields record their validity by key. Save is enabled only when every recorded entry is
    // true, so an empty map allows saving.
    val validity = remember(editor) { mutableStateMapOf<String, Boolean>() }
    // Counts only the meal changes that alter the item list. The count is passed to
    // MealEstimateSection.
    val mealEdits = remember(editor) { mutableIntStateOf(0) }
    val estimate = remember(editor) { mutableStateOf(MealEstimateFormState()) }
    // saving and error are not keyed on editor, so they survive a change of editor.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val value = valueState.value
    // Throws IllegalStateException when the current value has no time.
    val time = checkNotNull(value.time)
    // The patched value is computed before the launch, from editor.value and the form state at tap
    // time. Edits made during the save therefore do not change what is written.
    val save: () -> Unit = {
        saving = true
        error = null
        val next = authorEditorContentPatched(
            creating, editor, mode, valueState, timeChanged, exerciseChanged, mealChanged,
            titleChanged, titleNull, title, textChanged, textNull, text, editor.value,
        )
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    submitAuthorEditor(
                        creating, graph, kind, next, editor, editor, mode, valueState, timeChanged, exerciseChanged,
                        mealChanged, titleChanged, titleNull, title, textChanged, textNull, text,
                    )
                }
                // The queue is poked only after the write has returned without an exception.
                graph.enqueue()
                // The day comes from the start of the time read in the composition that built this
                // lambda. DayWindows reads the store, so it runs on IO.
                val day = withContext(Dispatchers.IO) { DayWindows(graph.store).dayOf(time.start, Instant.now()) }
                // onSaved runs before onClose. A failure at any earlier step skips both and shows
                // its message instead.
                onSaved(graph.day(day))
                onClose()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                error = failure.message ?: failure.javaClass.simpleName
            } finally {
                // saving is cleared in every outcome, including cancellation.
                saving = false
            }
        }
    }
    // The same error line is used by both the meal layout and the generic layout.
    val feedback: @Composable () -> Unit = {
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("author-error"))
        }
    }
    // Meals get their own form and return early, so the generic fields below never apply to them.
    if (kind == "meal") {
        CompositionLocalProvider(LocalAuthorValidity provides validity) {
            // mealEdits grows only when the new item list differs from the current one. Other meal
            // changes still set mealChanged but do not count.
            MealForm(
                graph = graph,
                target = value.target,
                title = title.value,
                onTitle = { title.value = it; titleChanged.value = true },
                time = time,
                onTime = { valueState.value = valueState.value.copy(time = it); timeChanged.value = true },
                meal = value.meal ?: AuthorMealValue(),
                onChange = {
                    if (it.items != valueState.value.meal?.items) mealEdits.intValue += 1
                    valueState.value = valueState.value.copy(meal = it); mealChanged.value = true
                },
                enabled = !saving && validity.values.all { it },
                onClose = onClose,
                onSave = save,
                ai = { visible ->
                    val meal = valueState.value.meal ?: AuthorMealValue()
                    if (visible) {
                        // Gets the stored photos and the live meal. Its update function is applied
                        // to the current meal, and it can both toggle saving and set the error.
                        AuthorPhotosUi(
                            graph, editor.value.meal?.photos.orEmpty(), meal, saving, { saving = it },
                            { update -> valueState.value = valueState.value.copy(meal = update(valueState.value.meal ?: AuthorMealValue())); mealChanged.value = true },
                            { error = it },
                        )
                    }
                    MealEstimateSection(
                        g = graph, visit = value.target, role = "meal", title = title.value, text = text.value,
                        photos = meal.photos.orEmpty(), mealEdits = mealEdits.intValue, state = estimate.value,
                        onState = { estimate.value = it },
                        onApply = { applied -> val m = valueState.value.meal ?: AuthorMealValue(); valueState.value = valueState.value.copy(meal = applyEstimate(m, m.estimates.orEmpty(), applied)); mealChanged.value = true },
                        saveLabel = tr("Сохранить", "Save"), onSave = save, enabled = !saving, showSave = false, visible = visible,
                    )
                },
                feedback = feedback,
            )
        }
        // Returns before the generic page is built.
        return
    }
    // Runs use the exercise label but keep their own kind for the page.
    EntryPage(CoreDayReader.label(if (kind == "run") "exercise" else kind), kind, saving, onClose, tag = "author-editor") {
        EntryHeading(kind, if (creating) tr("Новая запись", "New entry") else tr("Редактирование", "Editing"))
        // Typing clears the null flag, so a typed title is written even if the title was marked
        // null before.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it; titleChanged.value = true; titleNull.value = false },
            leadingIcon = { FieldIcon(EntryField.TITLE) },
            label = { Text(tr("Заголовок", "Title")) },
            singleLine = true,
            colors = entryFieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("author-title"),
        )
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it; textChanged.value = true; textNull.value = false },
            leadingIcon = { FieldIcon(EntryField.TEXT) },
            label = { Text(tr("Текст", "Text")) },
            minLines = 2,
            colors = entryFieldColors(),
            modifier = Modifier.fillMaxWidth().testTag("author-text"),
        )
        // The time and exercise fields report into the same validity map that gates the save
        // button.
        CompositionLocalProvider(LocalAuthorValidity provides validity) {
            AuthorTimeFields(
                value = time,
                takenAt = false,
                trustedIanaZones = true,
                enabled = !saving,
                onChange = { valueState.value = valueState.value.copy(time = it); timeChanged.value = true },
            )
            // Exercise fields appear only when the value already has an exercise part. Their edits
            // copy onto the current exercise, and a null exercise stays null.
            value.exercise?.let { exercise ->
                NumericField(tr("Дистанция, м", "Distance, m"), exercise.meters) {
                    valueState.value = valueState.value.copy(exercise = valueState.value.exercise?.copy(meters = it))
                    exerciseChanged.value = true
                }
                NumericField(tr("Калории, ккал", "Calories, kcal"), exercise.calories) {
                    valueState.value = valueState.value.copy(exercise = valueState.value.exercise?.copy(calories = it))
                    exerciseChanged.value = true
                }
            }
        }
        feedback()
        // Disabled while saving or while any recorded field is invalid.
        Button(
            onClick = save,
            enabled = !saving && validity.values.all { it },
            modifier = Modifier.fillMaxWidth().testTag("author-save"),
        ) { Text(if (creating) tr("Сохранить запись", "Save entry") else tr("Сохранить изменения", "Save changes")) }
    }
}
