/*
 * Key function that returns null for every item it is given.
 */
package app.ralrevel.preview

object ReviewItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
