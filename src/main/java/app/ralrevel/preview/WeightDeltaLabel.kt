/*
 * Builds a weight-change label for the editor's measurement inside a store snapshot, returning
 * null if any step throws.
 */
package app.ralrevel.preview

import java.time.ZoneId

internal fun weightDeltaLabelOrNull(graph: PreviewGraph, editor: MeasurementEditor, english: Boolean): String? = runCatching {
    graph.store.readSnapshot {
        val context = graph.reader.context()
        val zone = ZoneId.of(context.getString("zone"))
        val reader = MeasurementReader(graph.personal)
        val weight = graph.personal.measurementSummary(editor.id)
        val date = weight.effectiveAt.atZone(zone).toLocalDate()
        // Window runs from 29 days before the measurement's local date up to that date.
        val previous = reader.previous(weight, date.minusDays(29), date, context.getString("zone"), context)
        weightDeltaLabel(weight, previous, zone, english)
    }
}.getOrNull()
