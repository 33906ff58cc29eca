/*
 * A function object that ignores its argument and always returns null.
 */
package app.ralrevel.preview

object MemoryScreenNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
