/*
 * Returns key's result for an index and the string pair stored there.
 */
package app.ralrevel.preview

class StoryEntryKey10(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
