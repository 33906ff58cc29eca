/*
 * Builds the Compose screens for adding a portion to an existing meal record, for showing a save
 * conflict, and for typing portion totals by hand. MealPortionForm keeps its draft (text, meal
 * value, edit counter, estimate state) in saveable state. MealValueSaver turns the meal into a
 * string so it can be saved and restored. The form shares a validity map through
 * LocalAuthorValidity so nested fields can block saving. Saving runs g.authors.addPortion off the
 * main thread, then calls g.enqueue and onSaved on success, or shows the failure message.
 * PortionConflictDialog puts the server version next to the prepared portion for the user to
 * confirm or dismiss.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Saves the meal as the canonical string of its wire form and restores it by parsing that string
 * as JSON through AuthorMealValue.read, so the round trip depends on read accepting what wire
 * emits.
 */
internal val MealValueSaver = Saver<AuthorMealValue, String>(
    save = { canonical(it.wire()) },
    restore = { value -> AuthorMealValue.read(JSONObject(value)) },
)

@Composable
internal fun MealPortionForm(
    g: PreviewGraph,
    target: ByteArray,
    startWithPhotos: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Generated once and kept across recreation, so MealEstimateSection keeps getting the same
    // visit id for this form.
    val sectionId = rememberSaveable { UUID.randomUUID().toString() }
    var text by rememberSaveable { mutableStateOf("") }
    var meal by rememberSaveable(stateSaver = MealValueSaver) {
        mutableStateOf(AuthorMealValue(items = emptyList(), photos = emptyList()))
    }
    // Counts edits that change the items list or the hand-typed totals, and is passed to the
    // estimate section as mealEdits.
    var mealVersion by rememberSaveable { mutableIntStateOf(0) }
    var estimate by rememberSaveable(stateSaver = MealEstimateFormState.Saver) {
        mutableStateOf(MealEstimateFormState())
    }
    var showDetails by rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable: after recreation a save that was in flight is not restored,
    // and the flag starts as false.
    var busy by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // With no entries, all() is true, so only busy and hasContent gate saving until a nested field
    // reports itself invalid.
    val validity = remember { mutableStateMapOf<String, Boolean>() }
    // A draft counts as content even with blank text and no items or photos if any portion total
    // is set, for example calories typed as 300.
    val hasContent = text.isNotBlank() || !meal.items.isNullOrEmpty() ||
        !meal.photos.isNullOrEmpty() ||
        MealPortions.portionTotals(meal).any { it != null }
    val canSave = !busy && hasContent && validity.values.all { it }
    fun save() {
        // canSave is captured when the form is composed, but busy is read live, so a second tap
        // before recomposition still cannot start a second save.
        if (!busy && canSave) {
            val item = MealPortion(text = text, meal = meal)
            busy = true
            error = null
            scope.launch {
                runCatching {
                    // The add runs on Dispatchers.IO, with the raw target bytes and a MealPortion
                    // built before launch, so later edits do not change what is sent.
                    withContext(Dispatchers.IO) { g.authors.addPortion(target, item) }
                }
                    .onSuccess {
                        g.enqueue()
                        onSaved()
                    }
                    .onFailure { failure ->
                        if (failure is CancellationException) throw failure
                        error = failure.message
                            ?: "Не удалось добавить порцию"
                    }
                // Reached after both success and a reported failure, which re-enables the form for
                // retry or further edits.
                busy = false
            }
        }
    }
    val addToMealLabel = tr(
        "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a \u0437\u0430\u043f\u0438\u0441\u0438",
        "Add to meal",
    )
    CompositionLocalProvider(LocalAuthorValidity provides validity) {
        // onChange bumps mealVersion only when the items list differs, so other meal changes
        // replace the meal without counting as an item edit. initialSection opens on "ai" when the
        // form starts with photos.
        MealFormPage(
            g = g,
            target = uuid(target),
            meal = meal,
            onChange = {
                if (meal.items != it.items) mealVersion += 1
                meal = it
            },
            enabled = canSave,
            onClose = { if (!busy) onDismiss() },
            onSave = { save() },
            saveLabel = tr(
                "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043f\u043e\u0437\u0438\u0446\u0438\u044e",
                "Add item",
            ),
            heading = addToMealLabel,
            initialSection = if (startWithPhotos) "ai" else null,
            saveTag = "portion-add",
            ai = { visible ->
                if (visible) {
                    OutlinedTextField(
                        text,
                        { text = it },
                        modifier = Modifier.fillMaxWidth().testTag("portion-text"),
                        label = ComposableSingletonsMealPortionUi.portionAndNotesTitle,
                        minLines = 2,
                    )
                    // Gets a setter for busy so photo work blocks saving. Its update lambda is
                    // applied to the current meal rather than to a captured copy.
                    AuthorPhotosUi(
                        g,
                        emptyList(),
                        meal,
                        busy,
                        { busy = it },
                        { meal = it(meal) },
                        { error = it },
                    )
                }
                MealEstimateSection(
                    g = g,
                    visit = sectionId,
                    role = "addition",
                    title = "",
                    text = text,
                    photos = meal.photos.orEmpty(),
                    mealEdits = mealVersion,
                    state = estimate,
                    onState = { estimate = it },
                    onApply = { meal = applyEstimate(meal, emptyList(), it) },
                    saveLabel = addToMealLabel,
                    onSave = { save() },
                    enabled = !busy,
                    showSave = true,
                    visible = visible,
                )
            },
        ) {
            TextButton({ showDetails = !showDetails }, content = ComposableSingletonsMealPortionUi.portionNutritionLabel)
            if (showDetails) {
                // Hand-typed totals always bump mealVersion, even though onChange for the same
                // fields would not.
                PortionTotalsFields(meal) {
                    meal = it
                    mealVersion += 1
                }
            }
            // Shows the last save failure until the next save attempt clears it.
            error?.let { Text(it, modifier = Modifier.testTag("portion-error"), color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Confirm calls onApply and dismiss calls onDismiss. The body scrolls and is capped at 440 dp
 * high.
 */
@Composable
internal fun PortionConflictDialog(
    fresh: AuthorEditor,
    portion: MealPortion,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) = AlertDialog(onDismissRequest = onDismiss, confirmButton = {
    TextButton(onApply, Modifier.testTag("portion-reapply-confirm"), content = ComposableSingletonsMealPortionUi.addPortionButton)
}, dismissButton = { TextButton(onDismiss, content = ComposableSingletonsMealPortionUi.notNowButton) }, title = ComposableSingletonsMealPortionUi.recordUpdatedMessage, text = {
    Column(
        Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Порция будет добавлена к показанной серверной версии; изменения с другого устройства сохранятся.")
        Text("Серверная версия", style = MaterialTheme.typography.titleSmall)
        Text(fresh.title ?: "Название не указано")
        // Uses fresh.value.meal when present and falls back to fresh.source.meal only when it is
        // null, because a non-null let returns Unit. If both are null, no server meal lines
        // appear.
        fresh.value.meal?.let { meal ->
            AuthorDayReader.mealLines(meal).forEach { (label, value) -> Text("$label: $value") }
        } ?: fresh.source.meal?.let { meal ->
            AuthorDayReader.mealLines(meal).forEach { (label, value) -> Text("$label: $value") }
        }
        Text("Подготовленная порция", style = MaterialTheme.typography.titleSmall)
        if (portion.text.isNotBlank()) Text(portion.text)
        AuthorDayReader.mealLines(portion.meal).forEach { (label, value) ->
            Text("$label: $value")
        }
    }
})

/** The portion's own totals, typed by hand: any value set makes the totals manual. */
@Composable
internal fun PortionTotalsFields(meal: AuthorMealValue, onChange: (AuthorMealValue) -> Unit) {
    // Every field edits one value on top of this copy, so any entry also sets totalsManual. For
    // example, typing 500 calories keeps protein, fat, carbs and weight as they were.
    val manual = meal.copy(totalsManual = true)
    NumericField(tr("Калории, ккал", "Calories, kcal"), meal.calories) { onChange(manual.copy(calories = it)) }
    NumericField(tr("Белки, г", "Protein, g"), meal.protein) { onChange(manual.copy(protein = it)) }
    NumericField(tr("Жиры, г", "Fat, g"), meal.fat) { onChange(manual.copy(fat = it)) }
    NumericField(tr("Углеводы, г", "Carbs, g"), meal.carbs) { onChange(manual.copy(carbs = it)) }
    NumericField(tr("Вес порции, г", "Portion weight, g"), meal.portionGrams) { onChange(manual.copy(portionGrams = it)) }
}
