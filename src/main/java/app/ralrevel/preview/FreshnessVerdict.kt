package app.ralrevel.preview

/** A settled freshness verdict with its feed [head]. */
data class FreshnessVerdict(val state: String, val reason: String?, val changed: String?, val head: Long)
