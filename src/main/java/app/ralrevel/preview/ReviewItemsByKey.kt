/*
 * Turns a per-item key function into a lookup by list index.
 */
package app.ralrevel.preview

class ReviewItemsByKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
