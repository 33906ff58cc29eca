/*
 * Shows one food of a meal in a bottom sheet, where its portion can be picked as a multiple of a
 * reference weight or typed exactly, and calories and macros are recomputed from that reference
 * through AuthorNutrition.mass. The sheet keeps two saved copies: the displayed item and the
 * reference it scales from. The edit dialog and the type picker write to both, so later scaling
 * starts from the edited values. Fields report validity into maps provided through
 * LocalAuthorValidity, and the save buttons stay disabled until every entry is true.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Button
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
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stores the food as the string of its wire() JSON so rememberSaveable can keep it in saved state
 * across recreation; restoring parses that string back through AuthorFoodValue.read, so the two
 * sides must stay symmetric.
 */
val FoodSaver: Saver<AuthorFoodValue, String> =
  Saver(save = { it.wire().toString() }, restore = { wire -> AuthorFoodValue.read(JSONObject(wire)) })

/**
 * A food with an empty name and the other seven constructor arguments all null.
 */
fun emptyFood(): AuthorFoodValue =
  AuthorFoodValue("", null, null, null, null, null, null, null)

/**
 * Maps the stored inputSource code to a label; null and any code not listed fall back to the diary
 * label.
 */
@Composable
fun foodSource(source: String?): String =
  when (source) {
    "manual" -> tr("Вручную", "Manual")
    "ai" -> tr("Оценка ИИ", "AI estimate")
    "past" -> tr("Из прошлых", "From history")
    else -> tr("Из дневника", "From diary")
  }

/**
 * Draws a square tile of the given size for a food: the loaded photo when there is one, otherwise
 * the picture of its matched FoodTypes entry, otherwise a generic icon.
 */
@Composable
fun FoodImage(food: AuthorFoodValue, size: Dp, photo: AuthorPhotoValue? = null, g: PreviewGraph? = null) {
  val matchedType = FoodTypes.forItem(food)
  // Reload the photo whenever the file or the graph changes.
  val bitmap by
    key(photo?.file, g) {
      // produceState starts at null, so while the photo is read, or whenever photo or g is null,
      // the tile falls back to the type picture or icon; the read runs on the IO dispatcher to
      // keep it off the main thread.
      produceState<Bitmap?>(null) {
        if (photo != null && g != null) {
          value = withContext(Dispatchers.IO) { foodImageBitmap(g, photo) }
        }
      }
    }
  Surface(
    modifier = Modifier.size(size),
    shape = RoundedCornerShape(12.dp),
    color = MaterialTheme.colorScheme.surfaceVariant,
  ) {
    Box(contentAlignment = Alignment.Center) {
      when {
        // Crop fills the square without distortion, cutting off whatever overflows the tile.
        bitmap != null ->
          Image(
            bitmap!!.asImageBitmap(),
            tr("Фото позиции", "Item photo"),
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
          )
        // Type pictures are inset to 76% of the tile and the fallback icon to 52%, leaving a
        // margin inside the rounded surface.
        matchedType != null ->
          Image(
            painterResource(matchedType.image),
            null,
            Modifier.fillMaxSize(0.76f),
          )
        else -> Icon(Icons.Outlined.Restaurant, null, Modifier.fillMaxSize(0.52f), tint = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
  }
}

/**
 * Prints protein, fat and carbs on one line with a single grams unit at the end; null amounts are
 * passed to foodAmount as they are.
 */
@Composable
fun FoodMacros(protein: Double?, fat: Double?, carbs: Double?) {
  Text(
    "${tr("Б", "P")} ${foodAmount(protein)} · ${tr("Ж", "F")} ${foodAmount(fat)} · ${tr("У", "C")} ${foodAmount(carbs)}${tr(" г", " g")}",
    style = MaterialTheme.typography.bodySmall,
  )
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MealItemSheet(
  initial: AuthorFoodValue,
  reference: AuthorFoodValue,
  photo: AuthorPhotoValue?,
  g: PreviewGraph,
  onClose: () -> Unit,
  onRemove: () -> Unit,
  onDone: (AuthorFoodValue, AuthorFoodValue) -> Unit,
  readOnly: Boolean = false,
  saving: Boolean = false,
  error: String? = null,
) {
  // item is what is shown and handed to onDone; referenceItem is the basis every portion is scaled
  // from, so picking ½ and then 2 gives twice the reference rather than twice the half.
  var item by rememberSaveable(stateSaver = FoodSaver) { mutableStateOf(initial) }
  var referenceItem by rememberSaveable(stateSaver = FoodSaver) { mutableStateOf(reference) }
  var editing by rememberSaveable { mutableStateOf(false) }
  var choosingType by rememberSaveable { mutableStateOf(false) }
  // Filled by fields inside the sheet through LocalAuthorValidity; it uses remember rather than
  // rememberSaveable, so it is not kept across recreation.
  val errors = remember { mutableStateMapOf<String, Boolean>() }
  // Dismissal is ignored while saving, so the sheet cannot close under a pending save;
  // skipPartiallyExpanded opens it straight at full height.
  ModalBottomSheet(
    onDismissRequest = { if (!saving) onClose() },
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor = MaterialTheme.colorScheme.surface,
  ) {
    CompositionLocalProvider(LocalAuthorValidity provides errors) {
      Column(
        Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState())
          .padding(16.dp)
          .testTag("meal-item-sheet"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
          // Tapping the image opens the type picker, except in read-only mode or while saving.
          Box(
            Modifier.clickable(enabled = !readOnly && !saving) { choosingType = true }
              .testTag("meal-item-icon"),
            contentAlignment = Alignment.TopStart,
          ) {
            FoodImage(item, 72.dp, photo, g)
          }
          Column(Modifier.weight(1f)) {
            // A blank or missing name shows a placeholder title instead of an empty line.
            Text(item.name?.takeIf { it.isNotBlank() } ?: tr("Продукт без названия", "Unnamed item"), style = MaterialTheme.typography.titleLarge)
            Text(foodSource(item.inputSource))
            // The range line shows when either bound is known; a missing bound is still passed to
            // foodAmount.
            if (item.gramsMin != null || item.gramsMax != null) {
              Text(
                "${tr("Диапазон веса ", "Weight range ")}${foodAmount(item.gramsMin)}–${foodAmount(item.gramsMax)}${tr(" г", " g")}",
                style = MaterialTheme.typography.bodySmall,
              )
            }
          }
          // Read-only sheets have no close icon; they close through the Done button below.
          if (!readOnly) IconButton(onClick = onClose, enabled = !saving) { Icon(Icons.Outlined.Close, stringResource(R.string.back)) }
        }
        if (readOnly) Text("${foodAmount(item.grams)}${tr(" г", " g")}")
        else {
          Text(tr("Сколько в этот раз", "Portion this time"), style = MaterialTheme.typography.titleMedium)
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Each chip scales the reference weight. For a reference of 200 g the chips offer 100,
            // 200, 300 and 400 g; with no reference weight, amount is null and every chip is
            // disabled and shows no grams.
            for ((label, multiplier) in listOf("½" to 0.5, "1" to 1.0, "1½" to 1.5, "2" to 2.0)) {
              val amount = referenceItem.grams?.times(multiplier)
              // A chip is highlighted only when the current weight equals its amount exactly as a
              // Double, so a typed 201 g with a 200 g reference selects no chip.
              val selected = amount != null && amount == item.grams
              Surface(
                modifier =
                  Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .selectable(selected, !saving && amount != null, Role.RadioButton) {
                      // Scaling always starts from referenceItem, never from the current item, so
                      // repeated taps do not compound.
                      item = AuthorNutrition.mass(referenceItem, amount)
                    },
                shape = RoundedCornerShape(14.dp),
                color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
              ) {
                Column(
                  Modifier.heightIn(min = 48.dp).padding(4.dp),
                  horizontalAlignment = Alignment.CenterHorizontally,
                  verticalArrangement = Arrangement.Center,
                ) {
                  Text(label, style = MaterialTheme.typography.titleSmall)
                  if (amount != null) {
                    Text("${foodAmount(amount)}${tr(" г", " g")}", style = MaterialTheme.typography.labelSmall)
                  }
                }
              }
            }
          }
          // A typed weight is scaled from referenceItem just like a chip.
          NumericField(
            tr("Точный вес, г", "Exact weight, g"),
            item.grams,
            isWhole = true,
          ) { item = AuthorNutrition.mass(referenceItem, it) }
        }
        // Calories and macros are read from item, so they follow whichever weight was last chosen.
        Text("${foodAmount(item.calories)}${tr(" ккал", " kcal")}", style = MaterialTheme.typography.titleLarge)
        FoodMacros(item.protein, item.fat, item.carbs)
        if (readOnly) {
          TextButton(onClose) { Text(stringResource(R.string.done)) }
        } else {
          Text(
            tr("При изменении веса КБЖУ пересчитываются.", "Changing the weight scales the nutrition."),
            style = MaterialTheme.typography.bodySmall,
          )
          OutlinedButton(
            onClick = { editing = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("meal-item-edit"),
            enabled = !saving,
            shape = RoundedCornerShape(16.dp),
          ) { Text(stringResource(R.string.edit)) }
          if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
          FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            itemVerticalAlignment = Alignment.CenterVertically,
          ) {
            TextButton(onRemove, enabled = !saving) { Text(stringResource(R.string.ralrevel_meal_remove_item)) }
            // onDone receives both the scaled item and its reference, so the caller gets the
            // chosen portion and the basis it was scaled from. An empty errors map counts as
            // valid, since all() over no entries is true.
            Button(
              onClick = { onDone(item, referenceItem) },
              modifier = Modifier.heightIn(min = 48.dp).testTag("meal-item-done"),
              // Every registered field has to report valid input.
              enabled = !saving && errors.values.all { it },
              contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
              Text(stringResource(R.string.save))
            }
          }
        }
      }
    }
  }
  if (editing) {
    // Saving the dialog replaces both copies, so the edited food becomes the new scaling basis and
    // the chips are recomputed from its weight.
    FoodDialog(item, onDismiss = { editing = false }, onSave = { value -> item = value; referenceItem = value; editing = false })
  }
  if (choosingType) {
    // A chosen type code is written to both copies so a later rescale, which starts from
    // referenceItem, keeps the new type.
    FoodTypePicker(
      onClose = { choosingType = false },
      onChoose = { code ->
        item = item.copy(foodType = code)
        referenceItem = referenceItem.copy(foodType = code)
        choosingType = false
      },
    )
  }
}

/**
 * Lists the food types matching the search, with a fixed Other entry first that the query never
 * filters out.
 */
@Composable
private fun FoodTypePicker(onClose: () -> Unit, onChoose: (String) -> Unit) {
  var query by rememberSaveable { mutableStateOf("") }
  // russian is the negation of english(), so the Russian label shows whenever English is not
  // selected.
  val russian = english().not()
  AlertDialog(
    onDismissRequest = onClose,
    title = { Text(stringResource(R.string.ralrevel_meal_choose_kind)) },
    text = {
      Column {
        OutlinedTextField(query, { query = it }, singleLine = true, label = { Text(stringResource(R.string.ralrevel_meal_search_kind)) })
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
          item {
            TextButton({ onChoose("other") }) { Text(tr("Другое", "Other")) }
          }
          // A type is kept when any of its words contains foodNameKey(query); the type code is the
          // lazy key, so codes must be unique within FoodTypes.all.
          items(
            FoodTypes.all.filter { type -> type.words.any { foodNameKey(query) in it } },
            key = { type -> type.code },
          ) { type ->
            Row(
              Modifier.fillMaxWidth().selectable(selected = false, enabled = !type.unimplemented, role = Role.Button) { onChoose(type.code) }
                .padding(8.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Image(painterResource(type.image), null, Modifier.size(24.dp))
              Spacer(Modifier.width(10.dp))
              Text(if (russian) type.ru else type.en)
              // Types marked unimplemented still show, with a note, but their row is disabled.
              if (type.unimplemented) {
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.ralrevel_meal_coming_soon), style = MaterialTheme.typography.bodySmall)
              }
            }
          }
        }
      }
    },
    confirmButton = { TextButton(onClose) { Text(stringResource(R.string.close)) } },
  )
}

/** Name and nutrition of one food; the weight is checked against the range of its estimate. */
@Composable
private fun FoodDialog(initial: AuthorFoodValue, onDismiss: () -> Unit, onSave: (AuthorFoodValue) -> Unit) {
  val rangeError = tr("Вес вне диапазона оценки", "The weight is outside the estimate's range")
  // All dialog state uses remember, so it starts from initial each time the dialog enters
  // composition and is not kept across recreation.
  val values = remember { mutableStateOf(initial) }
  val error = remember { mutableStateOf("") }
  // Starts checked when the initial food has no weight.
  val unknown = remember { mutableStateOf(initial.grams == null) }
  val name = remember { mutableStateOf(initial.name.orEmpty()) }
  // Collects validity from the numeric fields below; the confirm button needs every entry true and
  // a non-blank name.
  val validity = remember { mutableStateMapOf<String, Boolean>() }
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(tr("Название и КБЖУ", "Name and nutrition")) },
    text = {
      CompositionLocalProvider(LocalAuthorValidity provides validity) {
        Column(Modifier.verticalScroll(rememberScrollState()).testTag("food-dialog"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
          OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("Название", "Name")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("food-dialog-name"))
          Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(unknown.value, { unknown.value = it })
            Text(tr("Вес неизвестен", "Weight unknown"))
          }
          // Hiding the grams field leaves the last weight in values; only foodDialogAccept turns
          // it into null, and unchecking shows that weight again.
          if (!unknown.value) NumericField(tr("Граммы", "Grams"), values.value.grams, onChange = MassChangedRef(values, error, rangeError))
          // Nutrition fields replace only their own value and leave grams alone, so nothing is
          // rescaled in this dialog.
          NumericField(tr("Калории, ккал", "Calories, kcal"), values.value.calories) { values.value = values.value.copy(calories = it) }
          NumericField(tr("Белки, г", "Protein, g"), values.value.protein) { values.value = values.value.copy(protein = it) }
          NumericField(tr("Жиры, г", "Fat, g"), values.value.fat) { values.value = values.value.copy(fat = it) }
          NumericField(tr("Углеводы, г", "Carbs, g"), values.value.carbs) { values.value = values.value.copy(carbs = it) }
          // The range error is shown below all fields; an empty string means no error.
          if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("food-dialog-error"))
        }
      }
    },
    confirmButton = {
      TextButton(
        AcceptRef(rangeError, onSave, initial, values, error, unknown, name),
        enabled = name.value.isNotBlank() && validity.values.all { it },
        modifier = Modifier.testTag("food-dialog-done"),
        content = ComposableSingletonsMealItemSheet.lambdaMinus1232055602,
      )
    },
    dismissButton = { TextButton(onDismiss) { Text(tr("Отмена", "Cancel")) } },
  )
}

/** A new weight replaces the old one; outside the estimate's gramsMin..gramsMax it is flagged. */
internal fun foodDialogMassChanged(values: MutableState<AuthorFoodValue>, error: MutableState<String>, rangeError: String, d: Double?) {
  // A null weight clears the error. The bounds are inclusive: with gramsMin 150 and gramsMax 250,
  // a weight of 150 passes and 251 sets rangeError.
  val value = values.value
  error.value = if (d != null && ((value.gramsMin != null && d < value.gramsMin) || (value.gramsMax != null && d > value.gramsMax))) rangeError else ""
  // The weight is stored even when it is out of range, so the field keeps what was typed and the
  // accept step decides whether it may be saved.
  values.value = value.copy(grams = d)
}

/** Hands the edited food on unless its weight lies outside the range of the initial estimate. */
internal fun foodDialogAccept(
  rangeError: String,
  onSave: (AuthorFoodValue) -> Unit,
  initial: AuthorFoodValue,
  values: MutableState<AuthorFoodValue>,
  error: MutableState<String>,
  unknown: MutableState<Boolean>,
  name: MutableState<String>,
) {
  // When the weight is marked unknown, the saved food gets null grams whatever the hidden field
  // last held, and the range check is skipped.
  val grams = if (unknown.value) null else values.value.grams
  // The range comes from initial, not from the edited values. Returning here shows the error and
  // leaves onSave uncalled.
  if (grams != null && ((initial.gramsMin != null && grams < initial.gramsMin) || (initial.gramsMax != null && grams > initial.gramsMax))) {
    error.value = rangeError
    return
  }
  error.value = ""
  // The name is trimmed on save; the button's isNotBlank check already keeps a name of only spaces
  // from reaching this point.
  onSave(values.value.copy(name = name.value.trim(), grams = grams))
}
