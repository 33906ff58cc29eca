/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package app.ralrevel.preview

class ReviewItemsByContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
