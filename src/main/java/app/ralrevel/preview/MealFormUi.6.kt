package app.ralrevel.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray

// Meal-position list of the meal form; tapping a row selects that position for editing.
@Composable
private fun MealFormContent(
    graph: PreviewGraph,
    value: AuthorMealValue,
    onChange: (AuthorMealValue) -> Unit,
    foods: List<AuthorFoodValue>,
    selectedPosition: MutableState<Int?>,
) {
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
            MealPositionRow(
                graph,
                food,
                positionPhoto(value),
                "meal-position-$index",
                { selectedPosition.value = index },
            )
        }
        // The button shows while totalsManual is null or true, and only when there are foods to
        // sum; false means totals already follow the foods.
        if (value.totalsManual != false && foods.isNotEmpty()) {
            TextButton(
                onClick = remember(value, foods, onChange) {
                    {
                        // Clearing the manual flag before recomputing keeps the new totals tied to
                        // the foods.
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
    val updatedPositions = ArrayList(positions.value)
    // Pads with empty strings so the index can be written; with 1 stored position and index 3,
    // three blanks are added.
    while (updatedPositions.size <= index) {
        updatedPositions.add("")
    }
    // The pair is stored as the picked food first, then its basis.
    updatedPositions[index] = JSONArray().put(next.wire()).put(basis.wire()).toString()
    positions.value = updatedPositions
    val updatedFoods = foods.toMutableList()
    // Index must already exist in foods; unlike positions, this list is not padded.
    updatedFoods[index] = next
    notifyChange(onChange, value, updatedFoods)
    // Selection is cleared only after the change is sent.
    selectedPosition.value = null
}
