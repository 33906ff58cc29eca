package app.ralrevel.preview

/** Per-thread flag set while a replacement is being settled. */
internal object ReplaceScope {
    /**
     * An unset thread reads null, which callers must treat as not settling.
     */
    val settling: ThreadLocal<Boolean> = ThreadLocal()
}
