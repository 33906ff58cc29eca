/*
 * Bounds-checks the index, then gives every item the same null content type.
 */
package app.ralrevel.preview

class ItemsIndexedContentType43(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
