/*
 * Returns the content type of the item at a given list index.
 */
package app.ralrevel.preview

class ContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
