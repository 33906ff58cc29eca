/*
 * Holds message pages with a stamp under string keys, with synchronized reads and writes.
 */
package app.ralrevel.preview

class ChatPageCache(private val maxEntries: Int = 8) {
  private data class Entry(val stamp: Long, val page: MessagePage)

  /**
   * Access order makes peek count as a use, so exceeding maxEntries evicts the least recently used
   * key.
   */
  private val map = object : LinkedHashMap<String, Entry>(16, 0.75f, /* accessOrder= */ true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean =
      size > maxEntries
  }

  @Synchronized
  fun peek(key: String): Pair<Long, MessagePage>? = map[key]?.let { it.stamp to it.page }

  @Synchronized
  fun put(key: String, stamp: Long, page: MessagePage) {
    map[key] = Entry(stamp, page)
  }
}
