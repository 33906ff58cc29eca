package app.ralrevel.preview

/** A restored Setup draft together with the reference it was rebased against. */
data class ResolvedSettingsDraft(
    val base: String,
    val values: String,
    val rev: Long,
    val gen: Long,
    val section: String,
    val texts: String,
    val shouldClearPersisted: Boolean,
)
