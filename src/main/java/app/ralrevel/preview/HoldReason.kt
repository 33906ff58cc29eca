package app.ralrevel.preview

/** The reason reported by [g]'s hold. */
suspend fun holdReason(g: PreviewGraph): String? = g.hold.reason()
