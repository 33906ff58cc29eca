package app.ralrevel.preview

/** Reads the return context shown in the entry card's sheet. */
internal suspend fun returnEntryCardContext(g: PreviewGraph): ReturnContext? =
    g.returns.context()
