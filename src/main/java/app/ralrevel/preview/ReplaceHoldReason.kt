package app.ralrevel.preview

/** The replacement path's current hold reason. */
internal suspend fun replaceHoldReason(graph: PreviewGraph): String? = graph.hold.reason()
