package app.ralrevel.preview

/**
 * Private to this file, so other files cannot use it.
 */
private data class Ver(
    val kind: String,
    val deleted: Boolean,
    val hidden: Boolean,
)
