/*
 * Turns an item-level content-type function into an index-based one by reading items[index], which
 * throws when the index is out of range.
 */
package app.ralrevel.preview

@Suppress("MissingJvmstatic")
class StorySourcesContentTypeLambda(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
