package app.ralrevel.preview

/**
 * Always returns null, so every item gets the same content type.
 */
class ItemsIndexedTypeFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
