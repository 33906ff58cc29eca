package app.ralrevel.preview

import java.util.TreeMap

/**
 * Aggregates heart-rate samples into per-minute means across packages. A sample that falls
 * inside a range already covered by an earlier package is not counted again, and a repeated
 * consecutive timestamp is read once.
 */
internal class PulseSelection {
    /**
     * Sorted by minute start, so minutes() lists minutes in ascending order.
     */
    private val sums = TreeMap<Long, LongArray>() // minute -> [sum, count]
    /**
     * Kept sorted and disjoint by finishPackage; the forward-only index in sample depends on this.
     */
    private var covered = ArrayList<LongArray>() // disjoint [lo, hi]
    private var additions = ArrayList<LongArray>() // this package's selected ranges
    private var open = false
    private var last: Long? = null
    private var index = 0
    private var previous: Long? = null

    /** Finishes the previous package and starts a new one. */
    fun nextPackage() {
        finishPackage()
        open = true
        index = 0
        last = null
        previous = null
    }

    fun sample(nanos: Long, bpm: Long) {
        check(open) { "nextPackage first" }
        // Only a repeat of the immediately preceding timestamp is skipped; a repeat that comes
        // later is counted again.
        if (previous == nanos) return
        previous = nanos
        // The index never moves back, so samples within one package must arrive in ascending time
        // order.
        while (index < covered.size && covered[index][1] < nanos) index++
        val inCovered = index < covered.size && nanos >= covered[index][0]
        if (!inCovered) {
            // The key is the minute start in seconds, e.g. 125_000_000_000 ns gives 125 s and then
            // 120; floorDiv also rounds negative times down.
            val minute = Math.floorDiv(Math.floorDiv(nanos, 1_000_000_000L), 60L) * 60L
            val bucket = sums.getOrPut(minute) { LongArray(2) }
            // Overflow throws ArithmeticException before the count is raised, so the bucket stays
            // consistent.
            bucket[0] = Math.addExact(bucket[0], bpm)
            bucket[1] += 1L
        }
        // Each sample covers nanos ± 30 s.
        val hi = Math.addExact(nanos, MASK)
        val tail = last
        // A gap over 600 s opens a new range. These ranges join covered only in finishPackage, so
        // a package never excludes its own samples.
        if (tail == null || nanos - tail > CONTINUITY) {
            additions.add(longArrayOf(Math.subtractExact(nanos, MASK), hi))
        } else {
            // Extends the open range; its low end stays at the first sample minus MASK.
            additions[additions.size - 1][1] = hi
        }
        last = nanos
    }

    fun minutes(): List<PulseMinute> {
        finishPackage()
        // The count is never zero, because a bucket is created only when a sample is added to it.
        return sums.map { (minute, value) ->
            PulseMinute(minute, value[0].toDouble() / value[1], value[1])
        }
    }

    private fun finishPackage() {
        if (!open) return
        open = false
        val merged = ArrayList<LongArray>()
        // Sorting by low end lets a single pass merge ranges; ranges that touch or overlap are
        // joined.
        for (range in (covered + additions).sortedBy { it[0] }) {
            if (merged.isNotEmpty() && range[0] <= merged.last()[1]) {
                merged.last()[1] = maxOf(merged.last()[1], range[1])
            } else {
                merged.add(longArrayOf(range[0], range[1]))
            }
        }
        covered = merged
        additions = ArrayList()
    }

    companion object {
        /** Samples no farther apart than this extend the current range. */
        const val CONTINUITY: Long = 600_000_000_000L

        /** Half-width of the range a sample covers. */
        const val MASK: Long = 30_000_000_000L

        const val NANOS: Long = 1_000_000_000L

        val PREFERRED: ByteArray = "com.huami.watch.hmwatchmanager".toByteArray()
        val LAST: ByteArray = "com.google.android.apps.fitness".toByteArray()
    }
}
