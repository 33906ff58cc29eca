package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Label
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight as Weight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Back action of the memory screen: leaves the opened section first,
 * and only hands over to [onBack] when no section is open.
 */
private fun onMemoryBack(
    onBack: () -> Unit,
    selected: MutableState<String?>,
    cursor: MutableState<String?>,
    filtersDirty: MutableState<Boolean>,
) {
    // Closing a section resets the cursor and flags the filters like any other filter change, so
    // the top-level list starts over from its first page.
    if (selected.value != null) {
        selected.value = null
        cursor.value = null
        filtersDirty.value = true
    } else {
        onBack()
    }
}

/**
 * LazyColumn content of the memory screen: the search field, the add button,
 * the section or row list, and the filter chips.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.memoryListContent(
    header: Boolean,
    selected: MutableState<String?>,
    query: MutableState<String>,
    category: MutableState<String?>,
    showDeleted: MutableState<Boolean>,
    page: MutableState<MemoryPage?>,
    newId: MutableState<String>,
    cursor: MutableState<String?>,
    filtersDirty: MutableState<Boolean>,
) {
    // The screen title and description appear only at the top level, not inside an opened section.
    if (selected.value == null) item("head") {
        Text(
            "Локальная память",
            style = ComposeUi.textStyle(26, TextUnit.Unspecified, Weight.Bold)
        )
        Text("Просматривайте, редактируйте и скрывайте пользовательские заголовки на устройстве.")
    }
    item("search") {
        OutlinedTextField(
            query.value,
            {
                query.value = it
                // Every filter change here follows the same three steps. It sets the state, clears
                // the paging cursor and sets filtersDirty. A new change must do all three, or the
                // next page would continue from a cursor that belongs to the old filters.
                cursor.value = null
                filtersDirty.value = true
            },
            Modifier
                .fillMaxWidth()
                .testTag("memory-search"),
            placeholder = { Text("Поиск заголовков") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = if (query.value.isNotEmpty()) {
                {
                    IconButton({
                        query.value = ""
                        cursor.value = null
                        filtersDirty.value = true
                    }) {
                        Icon(Icons.Rounded.Clear, null)
                    }
                }
            } else null,
            singleLine = true
        )
    }
    item("add") {
        OutlinedButton(
            {
                // The add button and a row click both write newId. A fresh random UUID stands for
                // a new header, and a row's own id stands for that header.
                newId.value = UUID.randomUUID().toString()
            },
            Modifier.testTag("memory-add")
        ) {
            Icon(Icons.Rounded.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Новый заголовок")
        }
    }
    if (header) item("sections") {
        Text(
            "Недавние категории",
            style = ComposeUi.textStyle(20, TextUnit.Unspecified, Weight.Bold)
        )
    }
    if (header) {
        // With no page yet, every known category is still listed, each with a count of 0.
        val counts = page.value?.groups.orEmpty().toMap()
        // Known categories first, then any other groups the page reports
        val ordered = memoryCategories.keys.toList() + counts.keys.filter { it !in memoryCategories.keys }
        // The "group:" prefix keeps category keys apart from the fixed item keys such as "search"
        // or "add", since a LazyColumn needs every key to be distinct.
        items(
            ordered,
            key = { "group:$it" }
        ) { key ->
            Card(
                {
                    selected.value = key
                    cursor.value = null
                    filtersDirty.value = true
                },
                Modifier
                    .fillMaxWidth()
                    .testTag("memory-section-$key"),
                colors = ComposeUi.surfaceCardColors()
            ) {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.Label, null)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A group not found in memoryCategories shows its raw key as the title.
                        Text(
                            memoryCategories[key] ?: key,
                            fontWeight = Weight.Black
                        )
                        Text("${counts[key] ?: 0} заголовков • открыть записи")
                    }
                }
            }
        }
    } else {
        val rows = page.value?.rows ?: emptyList()
        // Row ids serve as item keys, so they must be unique within one page. Inside this lambda,
        // header is the row, not the Boolean parameter.
        items(rows, key = { it.id }) { header ->
            Card(
                { newId.value = header.id },
                Modifier
                    .fillMaxWidth()
                    .testTag("memory-row"),
                colors = ComposeUi.surfaceCardColors()
            ) {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.Label,
                        null,
                        tint = header.displayColorAccent
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            header.headerText,
                            fontWeight = Weight.Bold
                        )
                        Text(header.category)
                    }
                }
            }
        }
        // The message appears only once a page with rows exists. While page is null, nothing is
        // shown, so an unloaded list is not reported as having no matches.
        if (page.value?.rows != null && rows.isEmpty()) item("empty") {
            Text("Совпадающих заголовков нет")
        }
    }
    item("filters") {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // null is one of the choices, so category can hold null as well as the three named
            // values.
            MemoryChoice(
                "Актуальность",
                category.value,
                listOf(null, "CURRENT", "HISTORICAL", "UNCERTAIN")
            ) {
                category.value = it
                cursor.value = null
                filtersDirty.value = true
            }
            FilterChip(
                showDeleted.value,
                {
                    showDeleted.value = !showDeleted.value
                    cursor.value = null
                    filtersDirty.value = true
                },
                { Text("Показать скрытые") },
                Modifier.testTag("memory-show-deleted")
            )
        }
    }
}
