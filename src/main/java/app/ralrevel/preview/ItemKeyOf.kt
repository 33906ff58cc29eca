/*
 * Turns a list index into the key of that entry.
 */
package app.ralrevel.preview

private class ItemKeyOf(
    private val key: (DayEntry) -> Any,
    private val items: List<DayEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
