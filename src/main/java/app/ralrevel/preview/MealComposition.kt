/*
 * Renders the composition card of a meal entry: a header with the item count and total grams, one
 * clickable row per food item, and, when editable, buttons to add an item or a photo. Tapping a
 * row stores its index in saveable state, which opens an item sheet below the card for that
 * position. The sheet edits a snapshot of the meal taken when it opens, kept across recreation by
 * mealValueSaver, and writes changes through g.authors.changeMealItem on the IO dispatcher. After
 * a write, successful or not, onChanged is called so the caller can reload; on success the sheet
 * also closes and g.enqueue() runs.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows one food item: the image at 40 dp, its name, grams and input source, then calories and a
 * chevron; the whole row is the click target and carries the given test tag.
 */
@Composable fun MealPositionRow(g: PreviewGraph, food: AuthorFoodValue, photo: AuthorPhotoValue?, tag: String, onOpen: () -> Unit) { Row(Modifier.fillMaxWidth().heightIn(min = 60.dp).clickable(onClick = onOpen).testTag(tag).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    FoodImage(food, 40.dp, photo, g); Column(Modifier.weight(1f)) {
      // A null or blank name falls back to a localized placeholder.
      val name = food.name?.takeIf{it.isNotBlank()} ?: tr("Продукт без названия", "Unnamed item")
      Text(name, style = MaterialTheme.typography.titleSmall)
      Text(foodAmount(food.grams) + tr(" г · ", " g · ") + foodSource(food.inputSource), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }; Text(foodAmount(food.calories) + tr(" ккал", " kcal"), style = MaterialTheme.typography.labelLarge); Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
} }

/**
 * Picks the Russian plural form from the last digits, with 11 to 14 checked first: 12 gives "12
 * позиций", 21 gives "21 позиция" and 23 gives "23 позиции". English only separates 1 from the
 * rest, and zero gets its own phrase with no number.
 */
@Composable private fun itemCount(n: Int): String = if (n == 0) tr("нет позиций", "no items")
  else "$n " + tr(when { n % 100 in 11..14 -> "позиций"; n % 10 == 1 -> "позиция"; n % 10 in 2..4 -> "позиции"; else -> "позиций" }, if (n == 1) "item" else "items")

/**
 * Returns the weight shown in the header: null for a missing meal or an empty item list, otherwise
 * the meal's own portionGrams, otherwise the sum of the item grams.
 */
internal fun compositionPortionGrams(meal: AuthorMealValue?): Double? {
    val items = meal?.items.orEmpty()
    if (items.isEmpty()) return null
    // An explicit portion weight wins even when the items' grams add up to something else.
    meal?.portionGrams?.let { return it }
    // One unknown weight makes the total unknown: items of 120 g and 80 g give 200.0, while 120 g
    // and null give null. The !! cannot fail after the any check.
    return if (items.any { it.grams == null }) null else items.sumOf { it.grams!! }
}

@Composable fun MealComposition(g: PreviewGraph, entry: DayEntry, meal: AuthorMealValue?, editable: Boolean, onAdd: () -> Unit, onAddPhoto: () -> Unit, onChanged: () -> Unit) {
  val items = meal?.items.orEmpty()
  // Position photos are shown only when the entry has exactly one photo.
  val mealPhoto = if (meal == null || entry.photos.size != 1) null else meal.positionPhoto()
  val total = compositionPortionGrams(meal)
  // Item-count label, with the total grams when known; no kcal.
  val countLabel = if (items.isNotEmpty() && total != null) itemCount(items.size) + " · " + foodAmount(total) + tr(" г", " g") else itemCount(items.size)
  // Index of the item whose sheet is open; null keeps the sheet closed. It is saved so an open
  // sheet survives recreation.
  var selectedIndex by rememberSaveable { mutableStateOf<Int?>(null) }
  Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { Column(Modifier.fillMaxWidth()) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(tr("Состав", "Composition"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
      Text(countLabel, Modifier.testTag("meal-composition-count"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (items.isEmpty()) Text(
      // A meal with only a title (no text, photos, estimates or nutrients, but
      // a saved empty item list) gets its own message.
      if (entry.text.isNullOrBlank() && entry.photos.isEmpty() && meal?.photos.isNullOrEmpty() && meal?.estimates.isNullOrEmpty() &&
        listOf(meal?.calories, meal?.protein, meal?.fat, meal?.carbs, meal?.portionGrams, entry.amount?.kcal).all { it == null } && meal?.items != null)
        tr("У записи только название. Позиций и КБЖУ нет.", "Only a title was saved. No items or nutrition.")
      else tr("Состав не указан.", "No items recorded."),
      Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), style = MaterialTheme.typography.bodySmall)
    // Row tags carry the list index, and tapping a row records that index to open its sheet.
    items.forEachIndexed { index, food -> HorizontalDivider(); MealPositionRow(g, food, mealPhoto, "detail-meal-position-$index") { selectedIndex = index } }
    if (editable) { HorizontalDivider(); Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = onAdd, Modifier.weight(1f).heightIn(min = 48.dp).testTag("meal-add-portion")) { Icon(Icons.Outlined.Add, null); Spacer(Modifier.width(6.dp)); Text(tr("Добавить позицию", "Add item")) }
      VerticalDivider(Modifier.height(24.dp), color = MaterialTheme.colorScheme.outlineVariant)
      val addPhotoLabel = tr("Добавить фото", "Add photo")
      // The icon itself has no description, so the label is set on the button's semantics for
      // accessibility services.
      IconButton(onClick = onAddPhoto, Modifier.width(56.dp).height(48.dp).testTag("meal-add-photo").semantics { contentDescription = addPhotoLabel }) { Icon(Icons.Outlined.AddPhotoAlternate, null) }
    } }
  } }
  selectedIndex?.let { index ->
    val displayed = rememberSaveable(saver = mealValueSaver) { checkNotNull(meal) }; val oldItem = displayed.items.orEmpty()[index]
    // The saving flag is remembered but not saved, so it starts false after recreation, while the
    // error text is saved.
    val scope = rememberCoroutineScope(); val saving = remember { mutableStateOf(false) }; var error by rememberSaveable { mutableStateOf<String?>(null) }
    val stale = tr("Состав записи изменился. Закройте лист и снова откройте позицию.", "The items of the meal have changed. Close the sheet and reopen the item.")
    val failure = tr("Не удалось сохранить позицию. Попробуйте ещё раз.", "Could not save this item. Try again.")
    fun save(newItem: AuthorFoodValue?) {
      // Ignores calls while a write is in flight or when the card is read-only, which blocks
      // double submissions.
      if (saving.value || !editable) return; saving.value = true
      // changeMealItem receives the snapshot rather than the current meal, along with the index.
      // Cancellation is rethrown; the failure message "stale_editor" selects the text asking to
      // reopen the sheet, and any other failure gets the generic retry text. The saving flag is
      // cleared after success or a handled failure.
      scope.launch { runCatching { withContext(Dispatchers.IO) { g.authors.changeMealItem(entry.id, displayed, index, newItem) } }.onSuccess { selectedIndex = null; g.enqueue(); onChanged() }.onFailure { if (it is CancellationException) throw it; error = if (it.message == "stale_editor") stale else failure; onChanged() }; saving.value = false }
    }
    // The sheet is read-only when the card is not editable; closing it clears selectedIndex, one
    // action calls save with null, and the item callback calls save with the new item, ignoring
    // its second argument.
    MealItemSheet(oldItem, oldItem, displayed.positionPhoto(), g, { selectedIndex = null }, { save(null) }, { item, _ -> save(item) }, !editable, saving.value, error)
  }
}

/** Saves the displayed meal as canonical wire JSON, so an open item sheet survives recreation. */
private val mealValueSaver = androidx.compose.runtime.saveable.Saver<AuthorMealValue, String>(
  save = { canonical(it.wire()) },
  restore = { AuthorMealValue.read(org.json.JSONObject(it)) },
)
