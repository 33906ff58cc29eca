/*
 * Content-type lambda that returns null for any item it receives.
 */
package app.ralrevel.preview

object GoalsPastContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
