/*
 * Returns key's result for an index and the EntryComment stored there.
 */
package app.ralrevel.preview

class StoryEntryKey13(
    private val key: (Int, EntryComment) -> Any,
    private val items: List<EntryComment>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
