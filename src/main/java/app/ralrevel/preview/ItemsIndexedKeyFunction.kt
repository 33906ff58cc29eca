/*
 * Turns an (index, item) key lambda into an index-only function by looking up the item at that
 * index.
 */
package app.ralrevel.preview

class ItemsIndexedKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
