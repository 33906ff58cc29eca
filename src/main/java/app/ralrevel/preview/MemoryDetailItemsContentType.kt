/*
 * Turns a per-item content-type lambda into an index lookup; an index outside items throws.
 */
package app.ralrevel.preview

class MemoryDetailItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
