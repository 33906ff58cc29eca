/*
 * Reads one history page after after's current cursor; the state is read here, never updated.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

internal fun measurementHistory(graph: PreviewGraph, editor: MeasurementEditor, after: MutableState<Long?>): MeasurementHistoryPage =
    MeasurementReader(graph.personal).history(editor.id, after.value)
