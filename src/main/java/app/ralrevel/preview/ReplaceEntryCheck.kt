package app.ralrevel.preview

/** Whether the replace-entry option is available for [g]. */
suspend fun replaceEntryCheck(g: PreviewGraph): Boolean = replaceEntryAvailable(g)
