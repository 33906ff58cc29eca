package app.ralrevel.preview

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = keyAt(p1)

    /**
     * An index outside items throws. The key type rules out a null result here.
     */
    fun keyAt(index: Int): Any? = key(items[index])
}
