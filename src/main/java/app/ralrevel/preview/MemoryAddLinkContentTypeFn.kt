/*
 * Exposes a per-header function by list index, so items[i] must be in range.
 */
package app.ralrevel.preview

class MemoryAddLinkContentTypeFn(private val contentType: (MemoryHeader) -> (MemoryHeader?), private val items: List<MemoryHeader>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
