/*
 * A content-type function that ignores its item and always returns null.
 */
package app.ralrevel.preview

@Suppress("MissingJvmstatic")
object StorySourcesNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
