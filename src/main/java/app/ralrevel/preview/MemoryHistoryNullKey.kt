/*
 * Returns null for every history entry, whatever entry it is given.
 */
package app.ralrevel.preview

object MemoryHistoryNullKey : (MemoryPast) -> MemoryPast? { override fun invoke(p1: MemoryPast) = null }
