/*
 * Builds each item's key from the caller's function, given the index and the element.
 */
package app.ralrevel.preview

class ItemsIndexedKey41(private val key: (index: Int, item: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
