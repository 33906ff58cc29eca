/*
 * Gives each index a null content type; an out-of-range index throws first.
 */
package app.ralrevel.preview

import java.io.File

internal class IndexedItemContentType(
    private val items: List<File>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
