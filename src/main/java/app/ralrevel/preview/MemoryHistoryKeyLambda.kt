/*
 * Turns a per-entry key function into an index-based key lookup over items.
 */
package app.ralrevel.preview

private class MemoryHistoryKeyLambda(
    private val key: (MemoryPast) -> Any,
    private val items: List<MemoryPast>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
