/*
 * Gives every lazy-list item the same content type, always null.
 */
package app.ralrevel.preview

private object ClarificationItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

}
