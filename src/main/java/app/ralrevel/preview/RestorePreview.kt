package app.ralrevel.preview

/** What preview() read for the checked restore: the target's state and whether the server admits the id. */
data class RestorePreview(
    val id: String,
    val sha: String,
    val binding: RestoreBinding,
    val empty: Boolean,
    val head: String,
    /** `ok`, `exists` or `forbidden`. */
    val admission: String,
)
