package app.ralrevel.preview

import java.time.Instant
import kotlin.text.Charsets

object ReturnCalendar {
    const val SOURCE = "calendar-boundary"
    const val PICK = "calendar-pick:"
    const val SQL =
        "SELECT start_ms,end_ms FROM collector_coverage " +
            "WHERE source='$SOURCE' AND state='seed' AND reason='return'"

    // The seed's boundary row names a single instant (start_ms equals end_ms)
    // and there is at most one such row; null when none was written.
    fun boundary(s: NativeStore): Long? = s.query(SQL).use { c ->
        if (!c.moveToFirst()) return null
        val from = c.getLong(0)
        // Reject a boundary row whose start and end differ, or a second row; either breaks the
        // single-instant rule.
        if (from != c.getLong(1) || c.moveToNext()) {
            throw IllegalStateException("seed_calendar_boundary")
        }
        from
    }

    // The window clipped to start no earlier than the boundary; null when
    // nothing of it remains. With no boundary the full window stands.
    fun window(start: Instant, end: Instant, boundaryMs: Long?): Pair<Instant, Instant>? {
        if (boundaryMs == null) return start to end
        // The later of the two starts wins. A boundary at 10:00 with a window of 09:00 to 12:00
        // gives 10:00 to 12:00.
        val from = maxOf(start, Instant.ofEpochMilli(boundaryMs))
        // A boundary at or after the end leaves nothing, so null.
        return if (from < end) from to end else null
    }

    /**
     * Compares in nanoseconds so sub-millisecond starts count. A boundary of 1_500 ms is
     * 1_500_000_000 ns, and a start of 1 s plus 500_000_000 ns equals it and is admitted. The
     * exact math throws ArithmeticException on overflow instead of wrapping.
     */
    fun admits(startSeconds: Long, startNanos: Int, boundaryMs: Long?): Boolean =
        boundaryMs == null ||
            Math.addExact(Math.multiplyExact(startSeconds, 1_000_000_000L), startNanos.toLong()) >=
            Math.multiplyExact(boundaryMs, 1_000_000L)

    // With a boundary only the picked calendars stay; without one the
    // canonical set is used as is.
    fun effective(canonical: Set<String>, picks: Set<String>, boundaryMs: Long?): Set<String> =
        if (boundaryMs == null) canonical else canonical intersect picks

    // The calendar ids the operator picked, read back from their coverage rows.
    fun picks(s: NativeStore): Set<String> =
        s.query(
            "SELECT source FROM collector_coverage WHERE source LIKE '$PICK%' " +
                "AND state='picked' AND reason='return'",
        ).use { c ->
            val out = mutableSetOf<String>()
            // Only the id after the pick prefix is kept, and the set folds repeated rows into one
            // id.
            while (c.moveToNext()) out.add(c.getString(0).removePrefix(PICK))
            out
        }

    fun pick(s: NativeStore, id: String, enabled: Boolean) {
        if (enabled) {
            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("$PICK$id", 0, 0, "picked", "return"),
            )
        } else {
            // The delete matches every zeroed pick row for the id, so repeated picks are all
            // cleared.
            s.exec(
                "DELETE FROM collector_coverage WHERE source=? AND start_ms=0 " +
                    "AND end_ms=0 AND state='picked' AND reason='return'",
                "$PICK$id",
            )
        }
    }

    // True when a live entity already holds one of the event's identities
    // (the rows recorded for this calendar record, or its imported id) and
    // is not a pending calendar import.
    fun foreign(s: NativeStore, raw: String): Boolean {
        val args = arrayOf<Any?>(
            raw.toByteArray(Charsets.UTF_8),
            "ANDROID_CALENDAR".toByteArray(Charsets.UTF_8),
            null,
            "calendar",
        )
        // The args are bound twice, once for each half of the UNION. Origin and record are
        // compared as UTF-8 bytes, and IS ? with null matches only rows with no package.
        val foreignIds = s.query(
            "SELECT DISTINCT c.id FROM core_event c " +
                "JOIN entity e ON e.id=c.id WHERE c.source_record=? AND c.origin=? " +
                "AND c.source_package IS ? AND e.kind=? " +
                "UNION SELECT DISTINCT c.id FROM desired_core_event c " +
                "JOIN source_pending p ON p.id=c.id " +
                "WHERE c.source_record=? AND c.origin=? AND c.source_package IS ? " +
                "AND p.kind=? LIMIT 2",
            *(args.toList() + args.toList()).toTypedArray(),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getBlob(0)) } }
        // The imported id is checked alongside the recorded rows. An entity still pending as a
        // calendar import does not count as foreign.
        for (id in foreignIds + listOf(uuid(importedId("event:calendar:$raw")))) {
            if (s.scalar("SELECT count(*) FROM entity WHERE id=?", id) > 0L &&
                s.scalar("SELECT count(*) FROM source_pending WHERE id=? AND kind='calendar'", id) == 0L
            ) return true
        }
        return false
    }
}
