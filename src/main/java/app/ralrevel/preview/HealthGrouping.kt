/*
 * Clusters sleep and exercise records from different source packages that describe the same
 * activity. groups sorts eligible records with order and places each one in the first group where
 * it is similar to every member, so a group's first member is the preferred live source. Other
 * records stay as single-member groups.
 */
package app.ralrevel.preview

import java.math.BigInteger
import java.time.Instant

object HealthGrouping {
    const val FIT = "com.google.android.apps.fitness"
    const val ZEPP = "com.huami.watch.hmwatchmanager"

    private val billion = BigInteger.valueOf(1_000_000_000L)

    data class Original(
        val id: String,
        val kind: String,
        val start: Instant,
        val end: Instant?,
        val health: Boolean,
        val pkg: String?,
        val exerciseType: Int?,
        val deleted: Boolean,
    )

    // Live records first, then source priority, start time and finally id.
    val order = compareBy<Original>({ it.deleted }, { rank(it.pkg) }, { it.start }).thenBy { it.id }

    /**
     * Lower rank sorts earlier in order: ZEPP is 0, unlisted or null packages are 1 and FIT is 2.
     */
    fun rank(pkg: String?): Int = when (pkg) {
        ZEPP -> 0
        FIT -> 2
        else -> 1
    }

    /**
     * The result is in nanoseconds to match nanos: 30 minutes for sleep and 2 minutes for every
     * other kind.
     */
    fun tolerance(kind: String) = if (kind == "sleep") 30L * 60_000_000_000L else 2L * 60_000_000_000L

    /**
     * Only records with a package, a sleep or exercise kind and a positive-length span qualify.
     * similar relies on this check to make its end!! calls non-null.
     */
    fun candidate(o: Original) = o.health && !o.pkg.isNullOrEmpty() && o.kind in setOf("sleep", "exercise") &&
        o.end != null && o.end > o.start

    // Do not treat an unknown type as evidence that two different activities match.
    private fun known(type: Int?) = type != null && type != 0

    /**
     * BigInteger keeps epochSecond times one billion from overflowing a Long.
     */
    private fun nanos(t: Instant) = BigInteger.valueOf(t.epochSecond)
        .multiply(billion)
        .add(BigInteger.valueOf(t.nano.toLong()))

    /**
     * Both starts and both ends must lie within tolerance, and the overlap must cover at least 85%
     * (sleep) or 90% (exercise) of the longer span. Example: sleep 22:00–06:00 against 22:20–06:10
     * gives gaps of 20 and 10 minutes and an overlap of 460 of 480 minutes. Since 46000 ≥ 40800,
     * the result is true.
     */
    fun similar(a: Original, b: Original): Boolean {
        // A shared package never matches, so a group holds at most one record per package.
        if (!candidate(a) || !candidate(b) || a.kind != b.kind || a.pkg == b.pkg) return false
        if (a.kind == "exercise" && (!known(a.exerciseType) || a.exerciseType != b.exerciseType)) return false

        val t = BigInteger.valueOf(tolerance(a.kind))
        val as_ = nanos(a.start)
        val ae = nanos(a.end!!)
        val bs = nanos(b.start)
        val be = nanos(b.end!!)
        if ((as_ - bs).abs() > t || (ae - be).abs() > t) return false

        val overlap = ae.min(be) - as_.max(bs)
        val longer = (ae - as_).max(be - bs)
        val required = BigInteger.valueOf(if (a.kind == "sleep") 85L else 90L)
        return overlap.signum() > 0 &&
            overlap.multiply(BigInteger.valueOf(100)) >= longer.multiply(required)
    }

    fun groups(input: List<Original>, enabled: Boolean): List<List<Original>> {
        // Non-grouped records become single-member groups sorted by id; grouped
        // candidates are placed in [order] and precede them.
        val ordinary = input
            .filterNot { enabled && candidate(it) }
            .sortedBy { it.id }
            .map(::listOf)
        if (!enabled) return ordinary
        val result = mutableListOf<MutableList<Original>>()
        for (o in input.filter(::candidate).sortedWith(order)) {
            // Greedy first-fit: a record joins a group only if it is similar to all of its
            // members, not just the first.
            val group = result.firstOrNull { members -> members.all { similar(it, o) } }
            if (group == null) result.add(mutableListOf(o)) else group.add(o)
        }
        return result + ordinary
    }

    // Returns the first member of the group that the caller accepts.
    fun representative(group: List<Original>, accepted: (Original) -> Boolean) =
        group.firstOrNull { accepted(it) }
}
