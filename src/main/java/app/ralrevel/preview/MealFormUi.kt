/*
 * Builds the Compose screens for writing a meal: a header with a time button and a title field
 * around a full-screen dialog that lists the meal's items and offers three ways to add food (from
 * history, an AI section the caller supplies, and manual entry). Data flows one way: each
 * composable gets the current AuthorMealValue and reports edits through onChange, so the caller
 * must pass the new value back for the screen to update. Helpers turn an AuthorTime into header
 * labels and move a meal to a new local start while keeping zone offsets consistent. History loads
 * off the main thread through produceState and can be searched in a bottom sheet. Per-item
 * reference strings are kept in a separate list aligned with the items by index.
 */
package app.ralrevel.preview

import androidx.compose.runtime.saveable.Saver
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import org.jetbrains.compose.resources.stringResource

@Composable
fun MealForm(
    graph: PreviewGraph,
    target: String,
    title: String,
    onTitle: (String) -> Unit,
    time: AuthorTime,
    onTime: (AuthorTime) -> Unit,
    meal: AuthorMealValue,
    onChange: (AuthorMealValue) -> Unit,
    enabled: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit,
    ai: @Composable (Boolean) -> Unit,
    feedback: @Composable () -> Unit,
) {
    // Saveable, so the clock picker stays open when the activity is recreated.
    var pickerOpen by rememberSaveable { mutableStateOf(false) }
    // Chooses between a stacked two-line label in a size-limited button and a single "date · time"
    // line.
    val compactWidth = compactDayLayout()
    // Saving needs a title, at least one item or manually entered totals.
    val hasContent = title.isNotBlank() || !meal.items.isNullOrEmpty() || meal.totalsManual == true
    // The caller's enabled flag and hasContent must both hold for Save; for example a blank title,
    // null items and totalsManual null leave Save disabled.
    MealFormPage(
        g = graph,
        target = target,
        meal = meal,
        onChange = onChange,
        enabled = enabled && hasContent,
        heading = tr("Приём пищи", "Meal"),
        saveLabel = tr("Сохранить", "Save"),
        onClose = onClose,
        onSave = onSave,
        headerAction = {
            val (dateLabel, timeLabel) = mealFormHeaderTime(time)
            TextButton(
                onClick = { pickerOpen = true },
                modifier =
                    Modifier
                        .testTag("meal-time")
                        .then(if (compactWidth) Modifier.widthIn(max = 136.dp).heightIn(min = 44.dp) else Modifier),
                contentPadding = if (compactWidth) PaddingValues(horizontal = 8.dp, vertical = 4.dp) else ButtonDefaults.TextButtonContentPadding,
            ) {
                // In compact mode each label is shrunk by FitText down to 9sp instead of wrapping,
                // because the button is capped at 136dp wide.
                if (compactWidth) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        FitText(dateLabel, style = MaterialTheme.typography.labelLarge, minFontSize = 9.sp)
                        FitText(timeLabel, style = MaterialTheme.typography.labelLarge, minFontSize = 9.sp)
                    }
                } else {
                    Text("$dateLabel · $timeLabel")
                }
            }
        },
        fields = {
            OutlinedTextField(
                value = title,
                onValueChange = onTitle,
                modifier = Modifier.fillMaxWidth().testTag("author-title"),
                label = {
                    Text(
                        tr("Как называется приём пищи?", "Name the meal"),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                singleLine = true,
            )
        },
        ai = ai,
        feedback = feedback,
    )
    // The picker opens on the current start in the meal's zone; the chosen local start goes
    // through shiftMealFormTime before onTime, and the picker closes only on confirm or dismiss.
    if (pickerOpen) {
        AuthorClockPicker(
            initial = time.start,
            zone = time.zone,
            onDismiss = { pickerOpen = false },
            onConfirm = { chosen ->
                onTime(shiftMealFormTime(time, chosen))
                pickerOpen = false
            },
        )
    }
}

/**
 * Only used for the end date of a meal that crosses midnight; Locale.ROOT keeps the output the
 * same on every device locale.
 */
private val mealCrossDayDate: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT)

/**
 * Returns a (date label, time label) pair built from HumanDates.dateTimeNumeric. Same day gives
 * "12:00–12:30" under the start date; if the end falls on another date, that date is inserted
 * before the end time, e.g. "23:30–05.03 00:15".
 */
fun mealFormHeaderTime(time: AuthorTime): Pair<String, String> {
    val start = HumanDates.dateTimeNumeric(time.start, time.zone)
    // A null end, or an end equal to the start, returns the start pair unchanged, so an instant
    // meal shows a single time.
    val end = time.end?.takeIf { it != time.start } ?: return start
    val endLocal = HumanDates.dateTimeNumeric(end, time.zone)
    // Days are compared by their formatted date labels, so the check follows the displayed local
    // date in the meal's zone.
    if (start.first == endLocal.first) return start.first to "${start.second}–${endLocal.second}"
    // An unknown zone id falls back to the system zone here, and only for the dd.MM part;
    // HumanDates still gets the raw zone string.
    val zone = runCatching { ZoneId.of(time.zone) }.getOrElse { ZoneId.systemDefault() }
    return start.first to "${start.second}–${end.atZone(zone).format(mealCrossDayDate)} ${endLocal.second}"
}

/**
 * Reads the picked local date-time in the meal's zone and moves the whole AuthorTime to that start
 * through AuthorTime.shifted.
 */
fun shiftMealFormTime(time: AuthorTime, chosenLocalStart: LocalDateTime): AuthorTime {
    // An unknown zone id makes ZoneId.of throw a DateTimeException here; this path has no
    // fallback.
    val zone = ZoneId.of(time.zone)
    // The current start's offset is the preferred one, so in an autumn overlap where a local time
    // occurs twice the meal keeps its offset instead of jumping an hour; in a spring gap
    // ZonedDateTime pushes the time forward by the gap length.
    val zoned = ZonedDateTime.ofLocal(chosenLocalStart, zone, time.start.atZone(zone).offset)
    val shifted = AuthorTime.shifted(time, zoned.toInstant())
    // Offsets are recomputed instead of copied: the start offset comes from the resolved time, the
    // end offset from the zone rules at the shifted end instant, so a meal spanning a DST change
    // gets two different offsets; a null end keeps a null endOffset.
    return shifted.copy(
        startOffset = zoned.offset.totalSeconds,
        endOffset = shifted.end?.let { instant -> zone.rules.getOffset(instant).totalSeconds },
    )
}

/**
 * Full-screen dialog form for adding or editing a meal: its items, a "past"
 * section fed from the food history and an "ai" section. [onSave] is left to
 * the caller; closing the dialog calls [onClose].
 */
@Composable
fun MealFormPage(
    g: PreviewGraph, target: String, meal: AuthorMealValue, onChange: (AuthorMealValue) -> Unit,
    enabled: Boolean,
    onClose: () -> Unit,
    onSave: () -> Unit, heading: String, saveLabel: String, initialSection: String? = null,
    saveTag: String = "author-save",
    headerAction: @Composable () -> Unit = { },
    fields: @Composable () -> Unit = { },
    ai: @Composable (Boolean) -> Unit,
    feedback: @Composable () -> Unit,
) {
    // Compact layout narrows the header padding from 16dp to 8dp.
    val compact = compactDayLayout()
    /** Bumped to load the history again. */
    var sectionRequest by remember { mutableIntStateOf(0) }
    // Set when loading the history fails, so a failure can be told apart from
    // an empty history.
    var historyFailed by remember(target) { mutableStateOf(false) }
    // Reruns when target or sectionRequest changes; a null value means the history is still
    // loading, and historyFailed is reset before each attempt.
    val history: List<PastFood>? by produceState<List<PastFood>?>(null, target, sectionRequest) {
        historyFailed = false
        try {
            // pastFoods runs on the IO dispatcher, keeping the lookup off the main thread.
            value = withContext(Dispatchers.IO) { pastFoods(g, target) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the list becomes empty and the flag is set, so the refresh button is
            // shown instead of an empty list.
            historyFailed = true
            value = emptyList()
        }
    }
    // Saveable, so a section the user picked survives recreation; initialSection null leaves the
    // default to activeSection.
    var section: String? by rememberSaveable { mutableStateOf(initialSection) }
    // Empty while loading or after a failure, so the lists below render nothing in those states.
    val pastFoods = history ?: emptyList()
    // Without a chosen section, start on "ai" only when the history loaded empty.
    val activeSection = section ?: if (history?.isEmpty() == true && !historyFailed) "ai" else "past"
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    // Kept as the MutableState itself so MealFormContent can set it on a row tap; the value is an
    // index into items, null when no item sheet is open.
    val editing = rememberSaveable { mutableStateOf<Int?>(null) }
    var editingIndex by editing
    // One entry per item, kept at the same index as the item it belongs to.
    var references by rememberSaveable { mutableStateOf(ArrayList<String?>()) }
    // Keeps each section's saveable state apart, so text typed in the manual form returns when the
    // user switches back to it.
    val holder = rememberSaveableStateHolder()
    val items = meal.items ?: emptyList()

    // Every item edit is passed through meal.withPositions before onChange, so the caller always
    // receives a whole meal.
    fun change(newItems: List<AuthorFoodValue>) = onChange(meal.withPositions(newItems))

    // The new food is tagged with its source ("manual" or "past") through from and appended after
    // the existing items.
    fun add(food: AuthorFoodValue, source: String) = change(items + food.from(source))

    // A stored reference name replaces the item's name for the sheet; a missing index or null
    // entry gives the item unchanged.
    fun referenceFor(index: Int, item: AuthorFoodValue): AuthorFoodValue =
        references.getOrNull(index)?.let { name -> item.copy(name = name) } ?: item

    // usePlatformDefaultWidth=false lets the dialog cover the whole screen; dismissing it calls
    // onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = if (compact) 8.dp else 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = null) }
                    Text(heading, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    headerAction()
                }
                fields()
                // Gets the editing state so that tapping an item row opens the item sheet composed
                // after the dialog.
                MealFormContent(g, meal, onChange, items, editing)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button of the section already shown is disabled; the section keys are
                    // shown as their raw strings.
                    listOf("past", "ai", "manual").forEach { key ->
                        TextButton(onClick = { section = key }, enabled = activeSection != key) { Text(key) }
                    }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // State is keyed by the active section, so each section restores its own saved
                    // state.
                    holder.SaveableStateProvider(activeSection) {
                        when (activeSection) {
                            "ai" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { ai(true) }
                            "manual" -> ManualFood { add(it, "manual") }
                            else -> when {
                                // Loading is checked before failure and failure before the list,
                                // so a reload after a failure shows the spinner first.
                                history == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator()
                                }

                                historyFailed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    // Incrementing sectionRequest changes a produceState key,
                                    // which reloads the history for the same target.
                                    IconButton(onClick = { sectionRequest++ }) {
                                        Icon(Icons.Default.Refresh, contentDescription = null)
                                    }
                                }

                                else -> Column(Modifier.fillMaxSize()) {
                                    // Opens the searchable HistorySheet over the whole history.
                                    IconButton(onClick = { historyOpen = true }) {
                                        Icon(Icons.Default.MoreVert, contentDescription = null)
                                    }
                                    LazyColumn(Modifier.fillMaxSize()) {
                                        items(pastFoods) { past ->
                                            Text(
                                                past.food.name.orEmpty(),
                                                Modifier.fillMaxWidth().clickable { add(past.food, "past") }
                                                    .padding(16.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                feedback()
                // Uses enabled as given; MealForm has already combined it with its content check.
                Button(
                    onClick = onSave,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().padding(16.dp).testTag(saveTag),
                ) { Text(saveLabel) }
            }
        }
    }
    // Picking in the sheet adds the food as "past" and closes the sheet in the same callback.
    if (historyOpen) {
        HistorySheet(
            pastFoods, g,
            { historyOpen = false },
            {
                add(it.food, "past")
                historyOpen = false
            },
        )
    }
    // The sheet is shown only while the index points at an existing item; if that item is gone,
    // nothing is shown and editingIndex keeps its value.
    editingIndex?.let { index ->
        items.getOrNull(index)?.let { item ->
            MealItemSheet(
                item, referenceFor(index, item), meal.positionPhoto(), g,
                { editingIndex = null },
                {
                    // Delete removes the item and its reference at the same index, so later items
                    // stay aligned with their references.
                    change(items.filterIndexed { i, _ -> i != index })
                    references = ArrayList(references.filterIndexed { i, _ -> i != index })
                    editingIndex = null
                },
                { updated, reference ->
                    change(items.mapIndexed { i, food -> if (i == index) updated else food })
                    // Update grows the list to at least index + 1, filling missing entries with
                    // the current item names. With no references and index 2 it becomes
                    // [items[0].name, items[1].name, reference.name].
                    references = ArrayList(List(maxOf(references.size, index + 1)) { i ->
                        if (i == index) reference.name else references.getOrElse(i) { items[i].name }
                    })
                    editingIndex = null
                },
            )
        }
    }
}

// State readers and writers, a lookup of a stored author food reference, and helpers
// that pass an updated meal along for the meal form.

private fun readPageIndex(state: MutableIntState): Int =
    state.intValue

/**
 * Plain getters and setters over Compose state holders.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String =
    state.value

private fun readOtherFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeOtherFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOptionalInt(state: MutableState<Int?>): Int? =
    state.value

private fun readReferences(
    state: MutableState<ArrayList<String?>>,
): ArrayList<String?> =
    state.value

// A stored reference is a JSON pair: when its first food equals the given one,
// the second food is returned in its place.
private fun referenceFor(
    state: MutableState<ArrayList<String?>>,
    index: Int,
    changed: AuthorFoodValue,
): AuthorFoodValue {
    // An empty string counts as no reference; storePickedFood pads the list with "" for positions
    // without a pair.
    val reference = readReferences(state).getOrNull(index)?.takeIf(String::isNotEmpty)
    return if (reference != null) {
        // A malformed JSON string makes JSONArray throw a JSONException here.
        val array = JSONArray(reference)
        val old = AuthorFoodValue.read(array.getJSONObject(0))
        // The stored first food is compared with ==, so after any change to the food the stored
        // second food is ignored and changed is returned.
        if (old == changed) {
            AuthorFoodValue.read(array.getJSONObject(1))
        } else {
            changed
        }
    } else {
        changed
    }
}

private fun change(
    onChange: (AuthorMealValue) -> Unit,
    meal: AuthorMealValue,
    foods: List<AuthorFoodValue>,
) {
    // Every list change goes through withPositions before it reaches onChange.
    onChange(meal.withPositions(foods))
}

private fun add(
    foods: List<AuthorFoodValue>,
    onChange: (AuthorMealValue) -> Unit,
    meal: AuthorMealValue,
    food: AuthorFoodValue,
    sourceReference: String?,
) {
    // Appends the food tagged with sourceReference through from and passes the whole list through
    // change.
    change(
        onChange = onChange,
        meal = meal,
        foods = foods + food.from(sourceReference),
    )
}

/**
 * Lays out the three method rows, opening only the one whose key equals sel; each row writes its
 * key or "closed" into past.
 */
@Composable
private fun mealFormPageContent(
    sel: String,
    items: List<AuthorFoodValue>,
    pastFoods: List<PastFood>,
    past: MutableState<String>,
    showPast: androidx.compose.runtime.MutableState<Boolean>,
    holder: SaveableStateHolder,
    todayTally: androidx.compose.runtime.State<List<PastFood>?>,
    showToday: androidx.compose.runtime.MutableState<Boolean>,
    todayCntState: androidx.compose.runtime.MutableIntState,
    onAnchor: (AuthorMealValue?) -> Unit,
    item: AuthorMealValue,
    nav: PreviewGraph,
    body: @Composable (ai: Boolean) -> Unit,
) {
    Column(modifier = Modifier) {
        MethodRow("past", tr("Из прошлых записей","From history"),
            when {
                // The empty caption needs a loaded, empty todayTally; a null (unloaded) tally
                // falls through to the tap hint.
                todayTally.value?.isEmpty() == true -> tr("Пока нет прошлых позиций", "No past foods yet")
                else -> tr("Касание добавит в запись", "Tap a food to add it")
            },
            sel, count = items.count { it.inputSource == "past" }, enabled = pastFoods.isNotEmpty(),
            select = { past.value = it })
        // While showToday is set, a refresh button is shown; tapping it only increments
        // todayCntState.
        if (showToday.value) {
            TextButton(onClick = { todayCntState.intValue = todayCntState.intValue + 1 }) {
                Text(
                    tr("Сегодня пока нет позиций · обновить из лога", "No foods from today yet · refresh from log"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Each MethodRow's select writes its key into past, so past holds the chosen method
        // ("past", "ai" or "manual"), not a past food.
        if (sel == "past" && pastFoods.isNotEmpty()) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 10.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                // At most four quick picks are shown; "All" opens the full list.
                for (e in pastFoods.take(4)) {
                    // A quick pick counts as used only when a past-sourced item has the same name
                    // key, so a manual item with the same name does not mark it.
                    val used = items.any { it.inputSource == "past" && foodNameKey(it.name ?: "") == foodNameKey(e.food.name ?: "") }
                    Column(
                        modifier = Modifier.weight(1f)
                            .clickable { add(items, onAnchor, item, e.food, "past") }
                            .padding(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Surface(shape = RoundedCornerShape(12.dp),
                            border = if (used) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null) {
                            Box {
                                FoodImage(e.food, 56.dp, e.photo, nav)
                                if (used) {
                                    Icon(
                                        Icons.Outlined.Check,
                                        tr("Выбрано","Selected"),
                                        Modifier.align(Alignment.TopEnd).size(18.dp),
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                        Text(e.food.name ?: "", style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text("${foodAmount(e.food.calories)}${tr(" ккал", " kcal")}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // The button shows the total number of past foods, not the four shown.
            TextButton(onClick = { showPast.value = true }, modifier = Modifier.fillMaxWidth().testTag("meal-history-all")) { Text("${tr("Все", "All")} · ${pastFoods.size}") }
        }
        HorizontalDivider()
        MethodRow("ai", tr("Описать или сфотографировать","Describe or photograph"),
            tr("Состав и КБЖУ оценит ИИ","Estimate items and nutrition"),
            sel, count = items.count { it.inputSource == "ai" }, select = { past.value = it })
        androidx.compose.foundation.layout.Column(modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start) { body(sel == "ai") }
        HorizontalDivider()
        MethodRow("manual", tr("Ввести вручную","Enter manually"),
            tr("Название, граммы, КБЖУ","Name, weight and nutrition"),
            sel, count = items.count { it.inputSource == "manual" }, select = { past.value = it })
        // The manual form's state is kept under "manual" in holder, so a partly filled form comes
        // back when the row is reopened.
        if (sel == "manual") {
            holder.SaveableStateProvider("manual") {
                ManualFood { e -> add(items, onAnchor, item, e, "manual") }
            }
        }
    }
}

// Meal-position list of the meal form; tapping a row selects that position for editing.
@Composable
private fun MealFormContent(
    graph: PreviewGraph,
    value: AuthorMealValue,
    onChange: (AuthorMealValue) -> Unit,
    foods: List<AuthorFoodValue>,
    selectedPosition: MutableState<Int?>,
) {
    // Lists the meal's items with a count header, and a hint when the list is empty.
    Column(Modifier.padding(12.dp)) {
        Text(
            tr("В записи", "In this meal") + " · " + foods.size,
            style = MaterialTheme.typography.titleMedium,
        )
        if (foods.isEmpty()) {
            Text(
                tr(
                    "Добавьте еду любым способом",
                    "Add food using any method",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        foods.forEachIndexed { index, food ->
            HorizontalDivider()
            // Each row gets a test tag with its index, and a tap stores that index in
            // selectedPosition.
            MealPositionRow(
                graph,
                food,
                value.positionPhoto(),
                "meal-position-$index",
                { selectedPosition.value = index },
            )
        }
        // Recalculate is shown when totalsManual is true or null and there are foods; false hides
        // it.
        if (value.totalsManual != false && foods.isNotEmpty()) {
            TextButton(
                onClick = remember(value, foods, onChange) {
                    {
                        onChange(
                            AuthorNutrition.items(value.copy(totalsManual = false), foods),
                        )
                    }
                },
            ) {
                Text(
                    tr("Пересчитать по еде", "Recalculate from foods"),
                )
            }
        }
    }
}

// Stores a picked food together with its basis as a JSON pair at the given position,
// replaces the food at that position and closes the selection.
private fun storePickedFood(
    foods: List<AuthorFoodValue>,
    positions: MutableState<ArrayList<String>>,
    index: Int,
    onChange: (AuthorMealValue) -> Unit,
    value: AuthorMealValue,
    selectedPosition: MutableState<Int?>,
    next: AuthorFoodValue,
    basis: AuthorFoodValue,
) {
    // A new list is assigned instead of changing the old one in place, so the state gets a value
    // that is not equal to the previous one and readers recompose.
    val updatedPositions = ArrayList(positions.value)
    // Pads with "" up to index; with one stored entry and index 3 the list becomes [old, "", "",
    // pair].
    while (updatedPositions.size <= index) {
        updatedPositions.add("")
    }
    // The pair holds the new food first and its basis second, the order referenceFor reads back.
    updatedPositions[index] = JSONArray().put(next.wire()).put(basis.wire()).toString()
    positions.value = updatedPositions
    val updatedFoods = foods.toMutableList()
    // index must be within foods; set throws IndexOutOfBoundsException otherwise.
    updatedFoods[index] = next
    change(onChange, value, updatedFoods)
    // Clearing the selection closes the item sheet after the change is sent.
    selectedPosition.value = null
}

// Selectable method row with its icon, title, caption and expand marker.
@Composable
private fun MethodRow(id: String, title: String, caption: String, active: String, count: Int, enabled: Boolean = true, select: (String) -> Unit) = Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(enabled = enabled) { select(if (active == id) "closed" else id) }.testTag("meal-method-$id").padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(when (id) { "past" -> Icons.Outlined.History; "ai" -> Icons.Outlined.PhotoCamera; else -> Icons.Outlined.Edit }, null, tint = MaterialTheme.colorScheme.primary)
    // While the row is collapsed and has items from this method, its caption becomes the item
    // count.
    Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleSmall); Text(if (count > 0 && active != id) "${tr("В записи", "In meal")} · $count" else caption, style = MaterialTheme.typography.bodySmall) }
    if (enabled) Icon(if (active == id) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
}

@Composable
private fun ManualFood(onSubmit: (AuthorFoodValue) -> Unit) {
    // foodSaver keeps the partly entered food across recreation as a JSON string.
    var m by rememberSaveable(stateSaver = foodSaver) { mutableStateOf(emptyFood()) }
    // The numeric fields reach this map through LocalAuthorValidity; the form checks that every
    // value in it is true.
    val validity = remember { mutableStateMapOf<String, Boolean>() }
    CompositionLocalProvider(
        LocalAuthorValidity provides validity,
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(m.name.orEmpty(), { m = m.copy(name = it) }, label = { Text(stringResource(Res.string.meal_food_name)) },
                modifier = Modifier.fillMaxWidth().testTag("meal-manual-name"), singleLine = true)
            NumericField(tr("Граммы", "Grams"), m.grams, required = true) { m = m.copy(grams = it) }
            NumericField(tr("Калории, ккал", "Calories, kcal"), m.calories, required = true) { m = m.copy(calories = it) }
            NumericField(tr("Белки, г", "Protein, g"), m.protein, required = true) { m = m.copy(protein = it) }
            NumericField(tr("Жиры, г", "Fat, g"), m.fat, required = true) { m = m.copy(fat = it) }
            NumericField(tr("Углеводы, г", "Carbs, g"), m.carbs, required = true) { m = m.copy(carbs = it) }
            // Adding is allowed once a name is set and every numeric field reports a valid value.
            val valid = m.name.isNullOrBlank().not() && validity.values.all { it }
            // After a submit the form resets to an empty food, so the next entry starts blank.
            Button({ onSubmit(m); m = emptyFood() }, modifier = Modifier.fillMaxWidth().testTag("meal-manual-add"), enabled = valid) { Text(stringResource(Res.string.action_add)) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistorySheet(history: List<PastFood>, graph: PreviewGraph?, onClose: () -> Unit, onPick: (PastFood) -> Unit) {
    // q is shared by the search field and the teach field, so text typed in one appears in the
    // other.
    var q by rememberSaveable { mutableStateOf("") }
    var firstTime by rememberSaveable { mutableStateOf(false) }
    // skipPartiallyExpanded opens the sheet straight to full height; the content takes 90% of it.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(horizontal = 16.dp)) {
        Text(stringResource(Res.string.meal_history), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
        if (!firstTime) OutlinedTextField(q, { q = it }, modifier = Modifier.fillMaxWidth().testTag("meal-search"),
            singleLine = true, leadingIcon = { Icon(Icons.Outlined.Search, null) },
            placeholder = { Text(stringResource(Res.string.meal_search_hint)) })
        else FilterChip(selected = true, onClick = { firstTime = false },
            label = { Text(stringResource(Res.string.meal_first_time)) }, leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null) },
            modifier = Modifier.padding(bottom = 8.dp).testTag("meal-first-time"))
        // Teach mode is also shown whenever the history is empty, whatever firstTime holds.
        if (firstTime || history.isEmpty()) {
            OutlinedTextField(q, {q=it}, modifier = Modifier.fillMaxWidth().weight(1f).testTag("meal-teach").padding(top=10.dp),
                minLines = 5, label = { Text(stringResource(Res.string.meal_teach_prompt)) },
                placeholder = { Text(stringResource(Res.string.meal_teach_hint)) },
                supportingText = { Text(stringResource(Res.string.meal_private_records_only)) })
            Button(onClick = {}, enabled = q.isNotBlank(), modifier = Modifier.fillMaxWidth().testTag("meal-teach-draft")) {
                Text(stringResource(Res.string.meal_create_draft))
            }
            if (history.isEmpty()) TextButton(onClick={firstTime=false}, modifier = Modifier.fillMaxWidth()) { Text(stringResource(Res.string.meal_search_instead)) }
            TextButton(onClick={firstTime=!firstTime}, modifier = Modifier.fillMaxWidth().testTag("meal-first-time-toggle")) { Text(stringResource(if(firstTime) Res.string.meal_search_instead else Res.string.meal_first_time)) }
            // Ends the column early, so search results are not composed in teach mode.
            return@Column
        }
        // Up to 30 matches in history order, plus the first 12 entries as recents, both from the
        // same list.
        val results = searchFoodHistory(history, q, 30)
        val recents = history.take(12)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // The header shows the counts of recents, matches and all history entries.
            SelectionContainer(Modifier.fillMaxWidth()) { BasicText(stringResource(Res.string.q_recent_foods_label)+" ${recents.size} / "+stringResource(Res.string.meal_search_results)+" ${results.size} / "+stringResource(Res.string.entity_food)+" ${history.size}") }
            LetsDoItems(recents, graph, onPick)
            SelectionContainer(Modifier.fillMaxWidth().padding(top=8.dp)) { BasicText(stringResource(Res.string.meal_history) + (if(q.isBlank()) "" else " / "+stringResource(Res.string.meal_search_results)) +" ${results.size} / "+stringResource(Res.string.entity_food)+" ${history.size}") }
            LetsDoItems(results, graph, onPick)
            if (results.isEmpty()) {
                // When nothing matches, the user is offered the teach mode instead.
                TextButton(onClick={firstTime=true}, modifier = Modifier.fillMaxWidth().testTag("meal-first-time-toggle")) { Text(stringResource(Res.string.meal_first_time_draft)) }
            }
        }
        }
    }
}

/**
 * Stores the food as a canonical JSON string, which rememberSaveable can keep in a Bundle, and
 * parses it back on restore.
 */
private val foodSaver = Saver<AuthorFoodValue, String>(
    save = { canonical(it.wire()) },
    restore = { AuthorFoodValue.read(JSONObject(it)) },
)

/** Past foods whose name key contains the query's, at most [limit]; a blank query matches all. */
internal fun searchFoodHistory(history: List<PastFood>, query: String, limit: Int): List<PastFood> {
    val key = foodNameKey(query)
    // Filtering comes before take, so the limit counts matches and the history order is kept.
    return history.filter { foodNameKey(it.food.name.orEmpty()).contains(key) }.take(limit)
}

/** Rows of past foods with their picture and calories; a tap hands the food to [onPick]. */
@Composable
private fun LetsDoItems(foods: List<PastFood>, graph: PreviewGraph?, onPick: (PastFood) -> Unit) {
    // Composed as plain rows, not lazily, so every entry in foods is laid out.
    foods.forEach { past ->
        Row(
            Modifier.fillMaxWidth().clickable { onPick(past) }.padding(vertical = 6.dp).testTag("meal-history-item"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FoodImage(past.food, 40.dp, past.photo, graph)
            Text(past.food.name.orEmpty(), Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${foodAmount(past.food.calories)}${tr(" ккал", " kcal")}", style = MaterialTheme.typography.labelSmall)
        }
    }
}
