/*
 * Shows a meal form page that switches with a crossfade between a scrolling summary of meal items
 * and a full-page editor for one item. `editorKey` picks the view: null shows the form, the string
 * "new" adds an item, and an Int edits the item at that index. Edits change the local `itemsValue`
 * copy and go to the parent through `onItemsChange`. `items` coming back from the parent overwrite
 * that copy. A saveable state holder keeps each editor's state under its key.
 */
package app.ralrevel.preview

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MealFormPage(title: String, header: @Composable () -> Unit, beforeSurfaces: @Composable () -> Unit = {}, afterSurfaces: @Composable () -> Unit = {}, itemsTitle: String, buttonTestTag: String, buttonEnabled: Boolean, buttonText: String, onButtonClick: () -> Unit, onBack: () -> Unit, items: List<AuthorMealValue>, extras: List<String> = emptyList(), onItemsChange: (List<AuthorMealValue>) -> Unit, value: AuthorMealValue, graph: PreviewGraph = PreviewGraph.Closed) {
    // Local copy of the list, so a save or delete is seen by the editor at once, before the parent
    // passes a new `items`.
    var itemsValue by remember { mutableStateOf(items) }
    var editorKey by remember { mutableStateOf<Any?>(null) }
    // Item the editor opens with. It is null for a new entry, and it is set from the list when an
    // existing row is clicked.
    var editorSeed by remember { mutableStateOf<AuthorMealValue?>(null) }
    val entryStateHolder = rememberSaveableStateHolder()
    BackHandler(onBack = onBack)
    // Whenever the parent passes a different `items` list, it replaces the local copy, dropping
    // any local edits the parent did not keep.
    LaunchedEffect(items) { itemsValue = items }
    // Keeps the local copy and the parent in step. Every save and delete goes through here.
    fun replaceItems(next: List<AuthorMealValue>) { itemsValue = next; onItemsChange(next) }
    @Composable fun scrollContent() {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // At 840.dp and wider, the title uses plain text, the total uses titleLarge, and the
            // button keeps default padding and size.
            val wide = maxWidth >= 840.dp
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().testTag("author-editor")) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("entry-page-back")) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, tr("Назад", "Back")) }
                    if (wide) Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge) else FitText(title, MaterialTheme.typography.titleLarge, 11.sp, Modifier.weight(1f), maxLines = 2)
                    header()
                }
                Column(Modifier.weight(1f).testTag("meal-form-scroll").verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    beforeSurfaces()
                    Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                        // The first callback opens an empty editor under the "new" key. The second
                        // opens the editor for row index `it`, seeded with that item.
                        NutritionPanel(itemsTitle, items, extras, { editorKey = "new"; editorSeed = null }, { editorKey = it; editorSeed = items[it] }, value, graph)
                    }
                    // A click on a previewed item opens the same index-keyed editor as a row click
                    // in the panel.
                    Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { ComposePreviewBlock(items, value, onItemClick = { key -> editorKey = key; editorSeed = items[key] }, graph = graph) }
                    afterSurfaces()
                    Spacer(Modifier.height(4.dp))
                }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth().padding(if (wide) 12.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Shows the empty text only when there are no items and no calorie value.
                        // If either is present, it shows the formatted calories followed by the
                        // kcal suffix.
                        Text(if (items.isEmpty() && value.calories == null) tr("Пока пусто", "No items yet") else "${foodAmount(value.calories)}${tr(" ккал", " kcal")}", style = if (wide) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall)
                        FoodMacros(value.protein, value.fat, value.carbs)
                    }
                    // On narrow widths the button is capped at 148.dp wide, at least 44.dp tall,
                    // and uses tighter padding.
                    Button(onClick = onButtonClick, modifier = Modifier.testTag(buttonTestTag).then(if (wide) Modifier else Modifier.widthIn(max = 148.dp).heightIn(min = 44.dp)), enabled = buttonEnabled, contentPadding = if (wide) ButtonDefaults.ContentPadding else PaddingValues(horizontal = 8.dp, vertical = 6.dp)) { Text(buttonText) }
                }
            }
        }
    }
    // While an item is being edited, back closes the editor and clears its seed instead of leaving
    // the page.
    BackHandler(enabled = editorKey != null, onBack = {
        editorKey = null; editorSeed = null
    })
    // Each distinct key gets its own saveable state, so reopening the same index or "new" restores
    // that editor's earlier state.
    Crossfade(targetState = editorKey, label = "meal-form-menu-editor", modifier = Modifier.semantics { contentDescription = "author-animation-host" }) { key ->
        if (key == null) scrollContent() else entryStateHolder.SaveableStateProvider(key) {
            // For an Int key with no seed, the editor opens with the item at that index, or null
            // if the index is out of range. Saving under "new" appends the item. Saving under an
            // index replaces it in place, so saving B' at key 1 turns [A, B, C] into [A, B', C].
            // If the amount is not Ready, the seed is also updated. The trailing lambda removes
            // the indexed item, so key 1 turns [A, B, C] into [A, C]. It then closes the editor.
            AuthorMenuItemPage("Еда", key.foodEditCaption(itemsValue), editorSeed ?: (key as? Int)?.let { itemsValue.getOrNull(it) }, { editorKey = key }, { item -> if (key === "new") replaceItems(itemsValue + item) else { replaceItems(itemsValue.toMutableList().also { it[key as Int] = item }); if (item.amount != AmountValue.Ready) editorSeed = item } }) { if (key !== "new") replaceItems(itemsValue.toMutableList().also { it.removeAt(key as Int) }); editorKey = null; editorSeed = null }
        }
    }
}
