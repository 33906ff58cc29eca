/*
 * Maps an index to its item's content type; an index outside items throws.
 */
package app.ralrevel.preview

class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
