/*
 * Content-type function that yields null for every item it receives.
 */
package app.ralrevel.preview

object MemoryDetailItemsNoType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
