/*
 * Adapts an item key function to key lookups by list index over items.
 */
package app.ralrevel.preview

class GoalsPastItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
