/*
 * Adapts an item-based key function to a non-null index lookup over items.
 */
package app.ralrevel.preview

private class MedicalItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
