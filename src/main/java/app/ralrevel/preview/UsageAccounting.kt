package app.ralrevel.preview

/**
 * Turns usage intervals into per-day aggregates. Within a day, intervals are chained into one
 * aggregate until a gap of more than five minutes starts the next.
 */
object UsageAccounting {
    /** Foreground nanoseconds per app. An interval straddling midnight counts in both days by its own span in each. */
    fun aggregate(intervals: List<UsageReducer.Interval>, days: List<UsageDay>,
                  excluded: Set<String> = emptySet()): List<UsageAggregate> {
        val out = ArrayList<UsageAggregate>()
        for (d in days) {
            val totals = LinkedHashMap<String, Long>()
            var start = 0L; var end = 0L; var connectedStart = 0L; var connectedEnd = 0L; var connected = 0L; var covered = true
            val anchors = ArrayList<String>()
            fun flush() {
                // The span runs from the first to the last non-excluded interval, or over the
                // whole chain when every app was excluded.
                if (anchors.isNotEmpty()) out += UsageAggregate(anchors.toList(),
                    if (totals.isEmpty()) start else connectedStart,
                    if (totals.isEmpty()) end else connectedEnd, totals.toMap(), d, covered, connected)
                totals.clear(); anchors.clear(); connected = 0
            }
            // Bisect to the first interval that ends after the day starts.
            val i = intervals.binarySearch { java.lang.Math.multiplyExact(it.end, 1_000_000L).compareTo(d.start) }
                .let { if (it >= 0) it + 1 else -it - 1 }
            for (i2 in i until intervals.size) {
                val u = intervals[i2]
                // Milliseconds to nanoseconds; multiplyExact throws ArithmeticException on
                // overflow.
                val s = java.lang.Math.multiplyExact(u.start, 1_000_000L)
                // Relies on intervals also being ordered by start.
                if (s >= d.end) break
                val a = maxOf(s, d.start); val b = minOf(java.lang.Math.multiplyExact(u.end, 1_000_000L), d.end)
                if (b <= a) continue
                // A gap of more than five minutes ends the current aggregate.
                if (anchors.isNotEmpty() && a - end > 300_000_000_000L) flush()
                if (anchors.isEmpty()) start = a
                // Overlapping intervals within a chain throw IllegalStateException.
                check(anchors.isEmpty() || a >= end)
                end = b
                // The anchor is joined with this day, since an interval crossing midnight
                // contributes to both days.
                anchors += "${u.anchor}:${d.day}"
                // Only the chain's last interval decides this flag.
                covered = u.closed || b == d.end
                connected += b - a
                // Excluded apps still extend the chain and its connected time, but get no total.
                if (u.app in excluded) continue
                if (totals.isEmpty()) connectedStart = a
                connectedEnd = b
                totals[u.app] = (totals[u.app] ?: 0L) + (b - a)
            }
            flush()
        }
        return out
    }
}
