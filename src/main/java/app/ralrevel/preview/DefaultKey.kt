package app.ralrevel.preview

/**
 * As a data object it has one instance, value equality and a readable toString.
 */
private data object DefaultKey : (Any?) -> Any? {

    /** Gives every item a null result. */
    override fun invoke(item: Any?): Any? = null
}
