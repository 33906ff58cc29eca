package app.ralrevel.preview

/** A stored version's kind and its deleted and hidden flags. */
data class Ver(
    val kind: String,
    val deleted: Boolean,
    val hidden: Boolean,
)
