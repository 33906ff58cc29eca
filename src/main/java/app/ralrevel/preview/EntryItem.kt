/*
 * Renders one day entry row, building remembered click handlers from the shared state holders.
 */
package app.ralrevel.preview

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.EntryItem(
    items: List<DayEntry>,
    itemIndex: Int,
    quickKey: MutableState<String?>,
    measurementTarget: MutableState<ItemId?>,
    measurementKind: MutableState<Kind?>,
    selectedKey: MutableState<String?>,
) {
    val entry = items[itemIndex]
    // Only hideable entries get a quick-key toggle; others pass null to EntryRow.
    val toggle = if (hideable(entry)) {
        remember(quickKey, entry) { QuickKeyClick(entry, quickKey) }
    } else {
        null
    }
    // Keyed on all three state holders and the entry, so a new entry or holder rebuilds the
    // handler.
    val measure = remember(measurementTarget, measurementKind, selectedKey, entry) {
        MeasurementClick(
            entry = entry,
            measurementTarget = measurementTarget,
            measurementKind = measurementKind,
            selectedKey = selectedKey,
        )
    }
    EntryRow(entry, toggle, measure)
}
