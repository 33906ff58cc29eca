/*
 * Builds a lazy-list key by handing the index and its file to key.
 */
package app.ralrevel.preview

import java.io.File

internal class IndexedItemKey(
    private val key: (Int, File) -> Any,
    private val items: List<File>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
