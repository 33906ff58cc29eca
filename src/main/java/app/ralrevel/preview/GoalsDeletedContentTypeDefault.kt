/*
 * Content-type lambda that returns null for any item it receives.
 */
package app.ralrevel.preview

object GoalsDeletedContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
