/*
 * Item function that ignores its argument and returns null for every item.
 */
package app.ralrevel.preview

object NullItemFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
