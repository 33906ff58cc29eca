/*
 * Returns null for every header; its type matches the function MemoryAddLinkKeyFn takes.
 */
package app.ralrevel.preview

object MemoryAddLinkNullKey : (MemoryHeader) -> MemoryHeader? { override fun invoke(p1: MemoryHeader) = null }
