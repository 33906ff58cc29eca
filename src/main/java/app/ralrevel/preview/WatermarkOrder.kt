package app.ralrevel.preview

import java.time.Instant

// Orders kinds by watermark; a SLEEP watermark older than 15 minutes sorts first.
class WatermarkOrder(private val watermarks: Map<String, Long>, private val now: Instant) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // getValue throws if a kind has no watermark; older watermarks sort earlier.
        fun seen(k: String) = watermarks.getValue(k).let {
            if (k == "SLEEP" && it < now.minusSeconds(15 * 60).toEpochMilli()) Long.MIN_VALUE else it
        }
        return seen(a).compareTo(seen(b))
    }
}
