/*
 * Turns a per-item key lambda into an index lookup; an index outside items throws.
 */
package app.ralrevel.preview

class MemoryDetailItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
