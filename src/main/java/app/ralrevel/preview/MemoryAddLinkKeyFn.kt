/*
 * Exposes a per-header key function by list index; items[i] must be in range.
 */
package app.ralrevel.preview

class MemoryAddLinkKeyFn(private val key: (MemoryHeader) -> (MemoryHeader?), private val items: List<MemoryHeader>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
