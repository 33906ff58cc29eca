/*
 * Opens the measurement editor for an existing entry id, with no creation fallback.
 */
package app.ralrevel.preview

internal fun weightDetailEntry(graph: PreviewGraph, entryId: String): MeasurementEditor = graph.personal.measurement(entryId)
