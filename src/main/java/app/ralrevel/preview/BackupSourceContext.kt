package app.ralrevel.preview

import java.math.BigInteger
import java.time.LocalDate

/**
 * Pure rules for source-day windows and health provenance in a backup: how a
 * day's window is resolved from boundaries and sleeps, which health originals
 * count as usable, when two of them are the same record seen from two apps,
 * and which of them represents the group.
 */
object BackupSourceContext {
    /** The window-resolution algorithm's identity. */
    const val ALGORITHM = "day-windows-1"

    const val FIT = "com.google.android.apps.fitness"

    const val FORMAT = "comment-day-2"

    const val FORMAT1 = "comment-day-1"

    const val MAX_GROUP = 32

    const val MAX_SLEEPS = 64

    const val SLOTS = 5

    const val ZEPP = "com.huami.watch.hmwatchmanager"

    /** Dated kinds. */
    val DATED = listOf("note", "session")

    /** Event kinds. */
    val EVENTS = listOf("sleep", "exercise", "meal", "calendar", "mindfulness", "plannedExercise")

    /** One archived health row's origin: its instants, package and deletion state. */
    data class Original(
        val id: String,
        val start: BInstant,
        val end: BInstant?,
        val health: Boolean,
        val pkg: String?,
        val deleted: Boolean
    )

    /** True when a sleep of at least three hours has ended by [now] and its
     *  wake day, in [zone], lies between the day before [local] and two days
     *  after it. */
    fun qualifies(
        start: BInstant,
        end: BInstant,
        now: BInstant,
        zone: String,
        local: LocalDate
    ): Boolean {
        // The whole-second check is a cheap first filter. The exact nanosecond check then requires
        // 3 h = 10,800 s = 10,800,000,000,000 ns. A sleep that has not ended by now never
        // qualifies.
        if (end <= now &&
            end.s - start.s >= 10799 &&
            end.since(start) >= BigInteger.valueOf(10_800_000_000_000L)
        ) {
            val date = BackupZones.date(zone, end.s)
            // The range is inclusive at both ends. For a local date of the 10th, wake days from
            // the 9th through the 12th pass.
            return date >= local.minusDays(1) && date <= local.plusDays(2)
        }
        return false
    }

    private val ZEPP_ID = packageId("com.huami.watch.hmwatchmanager")
    private val FIT_ID = packageId("com.google.android.apps.fitness")
    private val EMPTY_ID = packageId("")

    /** Zepp first, Google Fit last, every other package in between. */
    private fun rank(pkg: String?): Int =
        when (pkg) {
            ZEPP_ID -> 0
            FIT_ID -> 2
            else -> 1
        }

    /** Usable health originals only: a known, non-empty package and an end
     *  strictly after the start. */
    fun candidate(o: Original): Boolean =
        o.health && o.pkg != null && o.pkg != EMPTY_ID && o.end != null && o.end > o.start

    /**
     * A BigInteger is needed because a 19-digit second count times 10^9 would overflow Long.
     */
    private fun nanos(t: BInstant): BigInteger =
        BigInteger.valueOf(t.s) * BigInteger.valueOf(1_000_000_000L) +
            BigInteger.valueOf(t.n.toLong())

    /** Two usable originals from different packages are the same record when
     *  both ends lie within 30 minutes of each other and they overlap by at
     *  least 85% of the longer span. */
    fun similar(
        a: Original,
        b: Original
    ): Boolean {
        // Records from the same package are never grouped, and an unusable record is never similar
        // to anything.
        if (!candidate(a) || !candidate(b) || a.pkg == b.pkg) {
            return false
        }
        // 30 minutes is 1,800 s, which is 1,800,000,000,000 ns. The start gap and the end gap are
        // each checked against it.
        val tolerance = BigInteger.valueOf(1_800_000_000_000L)
        val sa = nanos(a.start)
        val ea = nanos(a.end!!)
        val sb = nanos(b.start)
        val eb = nanos(b.end!!)
        if ((sa - sb).abs() > tolerance || (ea - eb).abs() > tolerance) {
            return false
        }
        // The ratio is checked in integers. With a 60-minute longer span, the overlap must be at
        // least 51 minutes. A zero or negative overlap, where the spans merely touch or are
        // disjoint, fails.
        val overlap = ea.min(eb) - sa.max(sb)
        val span = (ea - sa).max(eb - sb)
        return overlap.signum() > 0 &&
            overlap * BigInteger.valueOf(100) >= span * BigInteger.valueOf(85)
    }

    /**
     * Representative order: not deleted before deleted, then package rank,
     * then start, then id.
     */
    fun compare(
        a: Original,
        b: Original
    ): Int = compareValues(a.deleted, b.deleted).takeIf { it != 0 }
        ?: compareValues(rank(a.pkg), rank(b.pkg)).takeIf { it != 0 }
            ?: compareValues(a.start, b.start).takeIf { it != 0 }
                ?: compareValues(a.id, b.id)

    /** A resolved day window: half-open, stamped with the zone its boundary was
     *  authored in. */
    data class Window(
        val day: LocalDate,
        val start: BInstant,
        val end: BInstant,
        val zone: String
    )

    /** A stored day boundary: its instants, the authoring zone, a rule number
     *  and the mode ("automatic", "manual" or absent). */
    data class Boundary(
        val start: BInstant,
        val end: BInstant,
        val zone: String,
        val rule: Int,
        val mode: String?
    )

    /** Which health sources an export accepts. */
    data class Selection(
        val groupSimilar: Boolean?,
        val mode: String,
        val rows: List<Triple<String, String?, Boolean>>
    ) {
        /** "unknown" and "all" accept everything; "selected" accepts non-health
         *  rows and health rows whose package (and device, when the row names
         *  one) is ticked; any other mode gives null. */
        fun accepts(
            health: Boolean,
            pkg: String?,
            device: String?
        ): Boolean? =
            when (mode) {
                "unknown", "all" -> true
                "selected" ->
                    !health ||
                        rows.any { it.third && it.first == pkg && (it.second == null || it.second == device) }
                else -> null
            }
    }

    /**
     * Day `d`'s window: a non-automatic boundary of the day supplies its own
     * edges, otherwise the longest qualifying sleep waking on that day opens
     * it, otherwise the scheduled opening hour. Manual boundaries of the
     * neighbouring days override the edges they touch; returns null when a
     * manual boundary of the day itself disagrees or the window is empty.
     */
    fun resolve(
        d: LocalDate,
        zone: String,
        hour: Int,
        now: BInstant,
        bounds: Map<LocalDate, Boundary>,
        sleeps: List<Sleep>
    ): Window? {
        val tolerance = BigInteger.valueOf(10_800_000_000_000L)

        // The longest qualifying sleep waking on the date wins, and ties go to the smaller id.
        // With no such sleep, the scheduled opening hour of that date is used.
        fun opening(date: LocalDate): BInstant = sleeps
            .filter {
                it.end <= now &&
                    it.end.s - it.start.s >= 10799 &&
                    it.end.since(it.start) >= tolerance &&
                    BackupZones.date(zone, it.end.s) == date
            }
            .sortedWith(compareByDescending<Sleep> { it.end.since(it.start) }.thenBy { it.id })
            .firstOrNull()
            ?.start
            ?: BackupZones.opening(date, hour, zone)

        // A boundary with no mode counts as active. Only "manual" counts as manual.
        fun active(boundary: Boundary?): Boolean = boundary != null && boundary.mode != "automatic"

        fun manual(boundary: Boundary?): Boolean = boundary?.mode == "manual"

        val current = bounds[d]
        val previous = bounds[d.minusDays(1)]
        val next = bounds[d.plusDays(1)]
        var start =
            if (active(current)) {
                current!!.start
            } else {
                opening(d)
            }
        var end =
            if (active(current)) {
                current!!.end
            } else {
                opening(d.plusDays(1))
            }
        // Manual neighbours are applied after the day's own edges, so they override even an active
        // boundary of the day.
        if (manual(previous)) {
            start = previous!!.end
        }
        if (manual(next)) {
            end = next!!.start
        }
        // This check runs after the neighbour overrides. A manual day whose edges a manual
        // neighbour has moved yields no window.
        if (manual(current)) {
            if (start != current!!.start || end != current.end) {
                return null
            }
        }
        // An empty or inverted window yields null.
        if (end <= start) {
            return null
        }
        // The window is stamped with the boundary's own zone only when that boundary supplied the
        // edges.
        val stampZone =
            if (active(current)) {
                current!!.zone
            } else {
                zone
            }
        return Window(d, start, end, stampZone)
    }

    /** The window containing [at], looked up among the day before, the day of
     *  and the day after [at]'s local date. */
    fun pick(
        at: BInstant,
        zone: String,
        hour: Int,
        now: BInstant,
        bounds: Map<LocalDate, Boundary>,
        sleeps: List<Sleep>
    ): Window? {
        val date = BackupZones.date(zone, at.s)
        // A window can start before or end after its local date, so the neighbouring days are
        // tried too. The first window containing the instant wins, and its start is inclusive
        // while its end is exclusive.
        for (day in listOf(date.minusDays(1), date, date.plusDays(1))) {
            val window = resolve(day, zone, hour, now, bounds, sleeps)
            if (window != null && window.start <= at && at < window.end) {
                return window
            }
        }
        return null
    }

    /** Reads an archived instant: `s` as a decimal string of seconds and `n`
     *  as nanoseconds in 0..999999999. */
    @Throws(BackupFault::class)
    fun read(n: Any?): BInstant {
        val m = jObj(n) ?: throw BackupFault("archive_invalid")
        val d = jStr(m["s"])
        if (d != null) {
            // Up to 19 digits with an optional sign are accepted. The toLongOrNull call rejects
            // any value beyond the Long range, which ends in the fault below.
            val s = Regex("[+-]?[0-9]{1,19}").matchEntire(d)?.value?.toLongOrNull()
            if (s != null) {
                // A missing or non-integer nanosecond field makes the whole instant invalid.
                val nanos = jIntOrNull(m["n"]) ?: throw BackupFault("archive_invalid")
                if (nanos < 0 || nanos >= 1_000_000_000) {
                    throw BackupFault("archive_invalid")
                }
                return BInstant(s, nanos)
            }
        }
        throw BackupFault("archive_invalid")
    }

    /** A sleep record: id and its start and wake instants. */
    data class Sleep(
        val id: String,
        val start: BInstant,
        val end: BInstant
    )
}
