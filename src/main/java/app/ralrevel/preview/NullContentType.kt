/*
 * Content-type function that returns null for every item passed in.
 */
package app.ralrevel.preview

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
