package app.ralrevel.preview

/** Default lazy-list mapping: returns no value for any item. */
object NullItemKey : (Any?) -> Void? {
    /**
     * Every item maps to null, so an ItemKeyLookup built on this yields null at every index.
     */
    override fun invoke(p1: Any?): Void? = null
}
