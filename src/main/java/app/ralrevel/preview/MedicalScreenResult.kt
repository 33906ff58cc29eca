package app.ralrevel.preview

import androidx.compose.runtime.MutableState

/**
 * Reads after.value once per call, so a later cursor change needs another call.
 */
internal suspend fun medicalScreenResult(graph: PreviewGraph, after: MutableState<String?>): List<MedicalHeader> =
    MedicalNative(graph.store).page(after.value)
