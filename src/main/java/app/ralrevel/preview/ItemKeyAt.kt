/*
 * Maps an index to its item's key through the key function; invoke only delegates to keyAt.
 */
package app.ralrevel.preview

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyAt(index)

    /**
     * An index outside items throws.
     */
    fun keyAt(index: Int): Any? = key(items[index])
}
