/*
 * Opens the measurement editor for target, or starts a new one of kind at initial's start and zone
 * when target is null.
 */
package app.ralrevel.preview

internal fun loadMeasurement(target: String?, graph: PreviewGraph, kind: String, initial: AuthorTime): MeasurementEditor =
    if (target != null) graph.personal.measurement(target)
    else graph.personal.newMeasurement(
        kind,
        initial.start,
        initial.zone,
        graph.link.writer ?: importedId("preview-manual-installation"),
    )
