/*
 * A function object that maps every item to null and ignores its argument.
 */
package app.ralrevel.preview

object StoryVersionsNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
