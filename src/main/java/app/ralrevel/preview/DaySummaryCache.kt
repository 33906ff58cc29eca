/*
 * Keeps recent per-day summaries, keyed by the date's ISO text and tagged with a stamp, evicting
 * the least recently used beyond maxEntries; every method locks the instance.
 */
package app.ralrevel.preview

import java.time.LocalDate

class DaySummaryCache(private val maxEntries: Int = 16) {

    private data class Entry(
        val stamp: Long,
        val summary: NativeDaySummary,
    )

    /** 접근 순서 LRU: maxEntries 초과 시 가장 오래 쓰지 않은 항목 제거 */
    private val map = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean {
            // Runs after each insert, so with maxEntries 16 the seventeenth key evicts the least
            // recently read or written entry.
            return size > maxEntries
        }
    }

    @Synchronized
    fun peek(day: LocalDate, currentStamp: Long? = null): Pair<Long, NativeDaySummary>? {
        // In access order even this read moves the entry to most recent, so reads also need the
        // lock.
        val e = map[day.toString()] ?: return null
        // A null currentStamp accepts any stamp; a mismatch returns null but leaves the stale
        // entry cached.
        if (currentStamp != null && e.stamp != currentStamp) return null
        return Pair(e.stamp, e.summary)
    }

    /** stamp 무시 */
    @Synchronized
    fun peekAnyStamp(day: LocalDate): Pair<Long, NativeDaySummary>? {
        val e = map[day.toString()] ?: return null
        return Pair(e.stamp, e.summary)
    }

    @Synchronized
    fun put(day: LocalDate, stamp: Long, summary: NativeDaySummary) {
        map[day.toString()] = Entry(stamp, summary)
    }
}
