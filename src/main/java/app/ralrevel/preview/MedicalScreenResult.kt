package app.ralrevel.preview

/**
 * Reads the page after the cursor [after]; a later cursor change needs another call.
 */
internal suspend fun medicalScreenResult(graph: PreviewGraph, after: String?): List<MedicalHeader> =
    MedicalNative(graph.store).page(after)
