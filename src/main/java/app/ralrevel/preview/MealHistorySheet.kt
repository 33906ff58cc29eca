/*
 * Shows a modal bottom sheet for picking a previously logged food, narrowed by a search query and
 * optionally reordered by each entry's `at` value. The query and the sort choice are held in
 * remembered local state, so each keystroke or chip tap recomposes the sheet, refilters `recent`
 * and rebuilds the rows. Tapping a row passes that entry to `submit`, and closing the sheet is
 * reported through `onDismiss`.
 */
package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistorySheet(
    recent: List<PastFood>,
    graph: PreviewGraph,
    onDismiss: () -> Unit,
    submit: (PastFood) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // False means rows keep the order in which `recent` was passed in.
    var sortByDate by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(16.dp)
                .testTag("meal-history-sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                tr("Из прошлых записей", "From history"),
                style = MaterialTheme.typography.titleLarge,
            )
            // Every edit writes `query`, which reruns the filtering below on the next
            // recomposition.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Искать продукт", "Search food")) },
                singleLine = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The two chips act as a radio pair over one boolean, so exactly one of them is
                // ever shown as selected.
                FilterChip(
                    selected = !sortByDate,
                    onClick = { sortByDate = false },
                    label = { Text(tr("Порядок сейчас", "Current order")) },
                )
                FilterChip(
                    selected = sortByDate,
                    onClick = { sortByDate = true },
                    label = { Text(tr("По дате", "By date")) },
                )
            }
            // The query and each food name both pass through `foodNameKey`, so the substring test
            // compares values in the same form.
            val normalized = foodNameKey(query)
            val filtered = recent
                .filter { foodNameKey(it.food.name.orEmpty()).contains(normalized) }
            // The message appears above the list, which is empty in this case.
            if (filtered.isEmpty()) {
                Text(tr("Ничего не найдено", "No foods found"))
            }
            LazyColumn {
                // Only the filtered entries are sorted, largest `at` first, so `at` values 3, 7, 5
                // become 7, 5, 3. The sort is stable, so entries with equal `at` keep their
                // current order.
                val sorted = if (sortByDate) filtered.sortedByDescending { it.at }
                else filtered
                // Rows are keyed by the key form of the name, so a row keeps its identity when the
                // order switches.
                items(sorted, key = { foodNameKey(it.food.name.orEmpty()) }) { item ->
                    Text(
                        item.food.name.orEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { submit(item) },
                    )
                }
            }
        }
    }
}
