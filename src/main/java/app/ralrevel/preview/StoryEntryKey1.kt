/*
 * Returns key's result for an index and the LongText at it.
 */
package app.ralrevel.preview

class StoryEntryKey1(
    private val key: (Int, LongText) -> Any,
    private val items: List<LongText>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
