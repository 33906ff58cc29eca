package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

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
    val compact = compactDayLayout()
    /** Bumped to load the history again. */
    var sectionRequest by remember { mutableIntStateOf(0) }
    // Set when loading the history fails, so a failure can be told apart from
    // an empty history.
    var historyFailed by remember(target) { mutableStateOf(false) }
    val history: List<PastFood>? by produceState<List<PastFood>?>(null, target, sectionRequest) {
        // Cleared at the start of every load so that a retry hides the refresh button left by the
        // previous failure.
        historyFailed = false
        try {
            value = withContext(Dispatchers.IO) { loadHistory(g, target) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a load cancelled by a new target or a retry is not
            // shown as a failed history.
            throw e
        } catch (e: Exception) {
            historyFailed = true
            // A failed load still yields a non-null list, which ends the spinner; the failure flag
            // is checked before the list is drawn.
            value = emptyList()
        }
    }
    // Only the first initialSection is used; later changes to the parameter are ignored after a
    // section is saved.
    var section: String? by rememberSaveable { mutableStateOf(initialSection) }
    val pastFoods = history ?: emptyList()
    // Without a chosen section, start on "ai" only when the history loaded empty.
    val activeSection = section ?: if (history?.isEmpty() == true) "ai" else "past"
    var historyOpen by rememberSaveable { mutableStateOf(false) }
    var editingIndex by rememberSaveable { mutableStateOf<Int?>(null) }
    // One entry per item, kept at the same index as the item it belongs to.
    var references by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    val holder = rememberSaveableStateHolder()
    val items = meal.items ?: emptyList()

    // Items are never kept here: each change builds a new meal and hands it to onChange, and the
    // caller's meal is read back.
    fun change(newItems: List<AuthorFoodValue>) = onChange(meal.copy(items = newItems))

    // Added foods are tagged with where they came from, such as "past".
    fun add(food: AuthorFoodValue, source: String) = change(items + food.copy(source = source))

    // With no stored reference, or an index past the end of the list, the item itself serves as
    // its reference.
    fun referenceFor(index: Int, item: AuthorFoodValue): AuthorFoodValue =
        references.getOrNull(index)?.let { name -> item.copy(name = name) } ?: item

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
                items.forEachIndexed { index, item ->
                    Text(
                        item.name,
                        Modifier.fillMaxWidth().clickable { editingIndex = index }.padding(16.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    listOf("past", "ai").forEach { key ->
                        TextButton(onClick = { section = key }, enabled = activeSection != key) { Text(key) }
                    }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Each section is keyed separately, so switching between "past" and "ai" keeps
                    // the saved state of the other.
                    holder.SaveableStateProvider(activeSection) {
                        when (activeSection) {
                            "ai" -> ai(enabled)
                            else -> when {
                                // The order matters: loading first, then failure, then the loaded
                                // list, which may be empty.
                                history == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator()
                                }

                                historyFailed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    // Bumping the key restarts produceState, which loads the
                                    // history again.
                                    IconButton(onClick = { sectionRequest++ }) {
                                        Icon(Icons.Default.Refresh, contentDescription = null)
                                    }
                                }

                                else -> Column(Modifier.fillMaxSize()) {
                                    IconButton(onClick = { historyOpen = true }) {
                                        Icon(Icons.Default.MoreVert, contentDescription = null)
                                    }
                                    LazyColumn(Modifier.fillMaxSize()) {
                                        items(pastFoods) { past ->
                                            Text(
                                                past.food.name,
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
                Button(
                    onClick = onSave,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().padding(16.dp).testTag(saveTag),
                ) { Text(saveLabel) }
            }
        }
    }
    if (historyOpen) {
        HistorySheet(
            pastFoods, g,
            { historyOpen = false },
            {
                // The sheet closes after one pick, so each open adds at most one food.
                add(it.food, "past")
                historyOpen = false
            },
        )
    }
    editingIndex?.let { index ->
        items.getOrNull(index)?.let { item ->
            MealItemSheet(
                item, referenceFor(index, item), positionPhoto(meal), g,
                { editingIndex = null },
                {
                    change(items.filterIndexed { i, _ -> i != index })
                    // The matching reference is removed along with the item so that later entries
                    // stay at their item's index.
                    references = ArrayList(references.filterIndexed { i, _ -> i != index })
                    editingIndex = null
                },
                { updated, reference ->
                    change(items.mapIndexed { i, food -> if (i == index) updated else food })
                    // The list is grown to cover index, and any gap is filled with the names of
                    // the items before the edit. For example, with no references and index 2 the
                    // result is [items[0].name, items[1].name, reference.name].
                    references = ArrayList(List(maxOf(references.size, index + 1)) { i ->
                        if (i == index) reference.name else references.getOrElse(i) { items[i].name }
                    })
                    editingIndex = null
                },
            )
        }
    }
}
