package app.ralrevel.preview

/** Reads the entry card's account problem text. */
internal suspend fun returnEntryCardProblem(g: PreviewGraph): String? =
    ReturnEntry.problem(g)
