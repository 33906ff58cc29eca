package app.ralrevel.preview

/**
 * Any exception reading the mode becomes null, hiding its cause from callers.
 */
internal suspend fun settingsFormAccount(graph: PreviewGraph): String? =
    // Best-effort: any failure yields null.
    runCatching { graph.link.mode }.getOrNull()
