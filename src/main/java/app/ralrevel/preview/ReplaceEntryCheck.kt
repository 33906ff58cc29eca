package app.ralrevel.preview

/** Whether the replace-entry option is available for [g]. */
suspend fun replaceEntryCheck(g: PreviewGraph): Boolean = replaceEntryAvailable(g)

// A replacement in progress keeps its entry; otherwise the entry needs every start condition.
private fun replaceEntryAvailable(g: PreviewGraph): Boolean =
    g.replace.engine.job() != null || ReplaceLocalFacts.entry(g) == null
