/*
 * Pairs the requested revision with that measurement's JSON text, which may be null.
 */
package app.ralrevel.preview

import org.json.JSONObject

internal fun measurementFull(graph: PreviewGraph, editor: MeasurementEditor, rev: Long): Pair<Long, JSONObject?> =
    rev to graph.personal.native.measurementText(editor.id.uuid(), rev)
