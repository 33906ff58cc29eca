/*
 * Turns an item-key function into an index-based one by reading items[index].
 */
package app.ralrevel.preview

@Suppress("MissingJvmstatic")
class StorySourcesKeyLambda(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
