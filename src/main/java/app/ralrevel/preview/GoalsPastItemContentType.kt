/*
 * Adapts an item content-type function to lookups by list index over items.
 */
package app.ralrevel.preview

class GoalsPastItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
