package app.ralrevel.preview

/** The Restore access decision, kept free of any view so it can be tested on its own
 * ([RestoreActions] carries out the actions). */
data class RestoreAccess(
    val existing: String,
    val startNew: Boolean,
    val entry: Boolean,
)
