package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ManualFood(onSubmit: (AuthorFoodValue) -> Unit) {
    // foodSaver keeps the half-filled food across configuration changes and process recreation.
    var m by rememberSaveable(stateSaver = foodSaver) { mutableStateOf(emptyFood()) }
    // Remembered but not saved, so it starts empty after recreation. An empty map passes the
    // all-valid check, because all() on an empty collection is true.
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
            // The current food is handed over before the form is reset, so the caller receives the
            // entered values, not the empty ones.
            Button({ onSubmit(m); m = emptyFood() }, modifier = Modifier.fillMaxWidth().testTag("meal-manual-add"), enabled = valid) { Text(stringResource(Res.string.action_add)) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistorySheet(history: List<PastFood>, graph: PreviewGraph?, onClose: () -> Unit, onPick: (PastFood) -> Unit) {
    // The same text serves as the search query and as the teach description, so switching modes
    // keeps what was typed.
    var q by rememberSaveable { mutableStateOf("") }
    var firstTime by rememberSaveable { mutableStateOf(false) }
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(horizontal = 16.dp)) {
        Text(stringResource(Res.string.meal_history), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
        if (!firstTime) OutlinedTextField(q, { q = it }, modifier = Modifier.fillMaxWidth().testTag("meal-search"),
            singleLine = true, leadingIcon = { Icon(Icons.Outlined.Search, null) },
            placeholder = { Text(stringResource(Res.string.meal_search_hint)) })
        else FilterChip(selected = true, onClick = { firstTime = false },
            label = { Text(stringResource(Res.string.meal_first_time)) }, leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null) },
            modifier = Modifier.padding(bottom = 8.dp).testTag("meal-first-time"))
        // With no history there is nothing to search, so the teach view is shown even when
        // firstTime is false.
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
            // This leaves only the outer Column's content lambda, so the search results below are
            // never composed in teach mode.
            return@Column
        }
        // Capped at 30 matches for the current query.
        val results = searchFoodHistory(history, q, 30)
        // The first 12 entries in the order history is given.
        val recents = history.take(12)
        // Without a supplied graph, a fallback is built from the history alone. This local shadows
        // the parameter for the rest of the sheet.
        val graph = graph ?: PreviewGraph(emptyList(), emptyList(), emptyList(), history)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            SelectionContainer(Modifier.fillMaxWidth()) { BasicText(stringResource(Res.string.q_recent_foods_label)+" ${recents.size} / "+stringResource(Res.string.meal_search_results)+" ${results.size} / "+stringResource(Res.string.entity_food)+" ${history.size}") }
            LetsDoItems(recents, graph, onPick)
            SelectionContainer(Modifier.fillMaxWidth().padding(top=8.dp)) { BasicText(stringResource(Res.string.meal_history) + (if(q.isBlank()) "" else " / "+stringResource(Res.string.meal_search_results)) +" ${results.size} / "+stringResource(Res.string.entity_food)+" ${history.size}") }
            LetsDoItems(results, graph, onPick)
            // An empty result offers the switch into teach mode.
            if (results.isEmpty()) {
                TextButton(onClick={firstTime=true}, modifier = Modifier.fillMaxWidth().testTag("meal-first-time-toggle")) { Text(stringResource(Res.string.meal_first_time_draft)) }
            }
        }
        }
    }
}
