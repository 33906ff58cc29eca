package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
                // The empty hint appears only once todayTally has loaded an empty list; while it
                // is null, the tap hint shows. The row's enabled flag depends on pastFoods
                // instead.
                todayTally.value?.isEmpty() == true -> tr("Пока нет прошлых позиций", "No past foods yet")
                else -> tr("Касание добавит в запись", "Tap a food to add it")
            },
            sel, count = items.count { it.inputSource == "past" }, enabled = pastFoods.isNotEmpty(),
            onPick = { past.value = it })
        if (showToday.value) {
            // This button only increments todayCntState; any refresh depends on whatever reads
            // that counter.
            TextButton(onClick = { todayCntState.intValue = todayCntState.intValue + 1 }) {
                Text(
                    tr("Сегодня пока нет позиций · обновить из лога", "No foods from today yet · refresh from log"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Each MethodRow's onPick writes its key into past, so past holds the chosen method
        // ("past", "ai" or "manual"), not a past food.
        if (sel == "past" && pastFoods.isNotEmpty()) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.padding(horizontal = 10.dp),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                // Only the first four past foods get thumbnails; the "All" button below shows the
                // full count.
                for (e in pastFoods.take(4)) {
                    // A food counts as used only if it came from "past" and its name key matches.
                    // A null name is keyed as "", so two unnamed foods match each other.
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
            TextButton(onClick = { showPast.value = true }, modifier = Modifier.fillMaxWidth().testTag("meal-history-all")) { Text("${tr("Все", "All")} · ${pastFoods.size}") }
        }
        HorizontalDivider()
        MethodRow("ai", tr("Описать или сфотографировать","Describe or photograph"),
            tr("Состав и КБЖУ оценит ИИ","Estimate items and nutrition"),
            sel, count = items.count { it.inputSource == "ai" }, onPick = { past.value = it })
        androidx.compose.foundation.layout.Column(modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start) { body(sel == "ai") }
        HorizontalDivider()
        MethodRow("manual", tr("Ввести вручную","Enter manually"),
            tr("Название, граммы, КБЖУ","Name, weight and nutrition"),
            sel, count = items.count { it.inputSource == "manual" }, onPick = { past.value = it })
        if (sel == "manual") {
            // The "manual" key lets the SaveableStateHolder keep ManualFood's saved state while
            // another method is selected and restore it when "manual" is picked again.
            holder.SaveableStateProvider("manual") {
                ManualFood { e -> add(items, onAnchor, item, e, "manual") }
            }
        }
    }
}
