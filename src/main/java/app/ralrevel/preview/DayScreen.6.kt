package app.ralrevel.preview

/** Throws [t] without a checked-exception declaration, cast to [T]. */
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T
