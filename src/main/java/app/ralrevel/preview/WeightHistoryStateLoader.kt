/*
 * Loads the weight history view for a 30-day window that ends on the day of the edited
 * measurement, or on absent when there is no editor. It reads a weight-only page, picks the opened
 * summary, and finds the measurement before it in the same window.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

import java.time.LocalDate
import java.time.ZoneId

internal suspend fun PreviewGraph.weightHistoryState(
    edit: MeasurementEditor?,
    absent: LocalDate?,
    after: MutableState<String?>,
    selected: MutableState<String?>,
): WeightHistoryState = store.readSnapshot {
    val context = reader.context()
    val zone = context.getString("zone")
    val measurements = MeasurementReader(personal)
    val newest = edit
        ?.let { personal.measurementSummary(it.id).effectiveAt.atZone(ZoneId.of(zone)).toLocalDate() }
        ?: checkNotNull(absent)
    // minusDays(29) plus the end day gives 30 inclusive days, so a window ending on day 30 starts
    // on day 1.
    val from = newest.minusDays(29)
    val page = measurements.page(from, newest, zone, context, after.value, weightOnly = true)
    // With no explicit selection, the last entry that is neither deleted nor hidden is opened, or
    // none if there is no such entry.
    val opened = selected.value?.let { personal.measurementSummary(it) }
        ?: page.entries.lastOrNull { !it.deleted && !it.hidden }
    WeightHistoryState(
        zone = zone,
        first = from,
        last = newest,
        page = page,
        selected = opened,
        previous = opened?.let { measurements.previous(it, from, newest, zone, context) },
    )
}
