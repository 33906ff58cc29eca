/*
 * Turns a list index into the content type of that entry.
 */
package app.ralrevel.preview

private class ItemTypeOf(
    private val contentType: (DayEntry) -> Any?,
    private val items: List<DayEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
