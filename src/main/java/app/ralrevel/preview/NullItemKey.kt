package app.ralrevel.preview

/**
 * Returns null for every item.
 */
internal object NullItemKey : (Any) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null key.
     */
    override fun invoke(p1: Any): Any? = null
}
