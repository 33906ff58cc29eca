package app.ralrevel.preview

/**
 * Maps a list index to the key of the item there; index must be in range.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
