package app.ralrevel.preview

/** A restore target id together with its binding. */
data class RestoreTarget(val id: String, val binding: RestoreBinding)
