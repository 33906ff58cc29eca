package app.ralrevel.preview

/** Runs one assistant action against the request's id. */
internal suspend fun reviewAnalysisAct(send: (String) -> Boolean, row: AssistantLocal): Boolean =
    send(row.id)
