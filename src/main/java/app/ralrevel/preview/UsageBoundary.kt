package app.ralrevel.preview

object UsageBoundary {
    const val HELD = "usage-boundary"

    // One hour in milliseconds.
    const val L = 3600000L

    const val SEED_SQL =
        "SELECT start_ms,end_ms,reason FROM collector_coverage WHERE source='usage-boundary' AND state='seed' AND reason IN ('replacement','return')"

    // Signal types that end an open foreground for proving purposes.
    private val STOPS = setOf(16, 17, 26, 100, 27)

    fun of(s: NativeStore): Seed? {
        // Only the first seed row is used.
        return s.query(SEED_SQL).use { q ->

            if (!q.moveToFirst()) {
                null

            } else {

                Seed(q.getLong(0), q.getLong(1), q.getString(2))
            }
        }
    }

    /**
     * Any reason other than "return" maps to the replacement gap reason.
     */
    fun gapReason(seed: Seed) =
        if (seed.reason == "return") "return_boundary_unknown" else "replacement_boundary_unknown"

    // A seed without a health boundary is a broken invariant.
    fun healthFloorNanos(s: NativeStore): Long? = of(s)?.let {
        // This is null when there is no seed, and it throws when a seed exists without a health
        // boundary.
        HealthBoundary.of(s) ?: error("seed_health_missing")
    }

    /** State ("foreground", "idle" or "unknown") reached by the signals before [c], replayed in order. */
    fun stateAt(signals: List<UsageSignal>, c: Long): String {
        // Only signals strictly before c count. Ties on time are ordered by order, then key, so
        // replay is deterministic.
        val active = signals.filter { it.at < c }
            .sortedWith(compareBy(UsageSignal::at, UsageSignal::order, UsageSignal::key))

        var open: UsageSignal? = null
        var idle = false
        // While locked, a new foreground does not open.
        var locked = false
        // Set by type 17; while set, type 15 does not clear the lock.
        var keyguard = false
        for (u in active) when (u.type) {

            1 -> if (!locked && u.app.isNotEmpty()) {
                idle = false
                open = u
            }

            // Closes the open foreground of the same app, on the same instance or any instance for 0.
            2, 23 -> if (open != null && open.app == u.app && (open.instance == u.instance || u.instance == 0)) {
                open = null
                idle = false
            }

            // Type 17 also sets keyguard, so only 27 or 18 can unlock afterwards.
            100, 26, 16, 17 -> {
                if (u.type == 17) keyguard = true
                open = null
                idle = true
                locked = true
            }

            27 -> {
                open = null
                locked = false
                keyguard = false
                idle = true
            }

            15 -> if (!keyguard) {
                idle = false
                locked = false
            }

            // Resets the idle and lock state but keeps the open foreground.
            18 -> {
                idle = false
                locked = false
                keyguard = false
            }
        }

        // An open foreground wins over idle.
        return if (open != null) "foreground" else if (idle) "idle" else "unknown"
    }

    /** Earliest time at/after [c] of a non-empty foreground or a stop signal, or null if none. */
    fun proving(signals: List<UsageSignal>, c: Long): Long? = signals
        .filter { it.at >= c && (it.type == 1 && it.app.isNotEmpty() || STOPS.contains(it.type)) }
        .minOfOrNull { it.at }

    /** Drops intervals ending at or before [c] and moves the start of the rest up to [c]. */
    fun clip(intervals: List<UsageReducer.Interval>, c: Long): List<UsageReducer.Interval> = intervals.mapNotNull {
        // With c=1000, [200,1000] is dropped and [500,1500] becomes [1000,1500].
        if (it.end <= c) {
            null

        } else if (it.start < c) {

            it.copy(start = c)
        } else {
            it
        }
    }

    /** The gap from the seed end to the first proving signal (or [watermark]) when the state at the seed end is unknown. */
    fun gap(signals: List<UsageSignal>, seed: Seed, watermark: Long): Pair<Long, Long>? {
        // A watermark before the seed end cannot prove anything yet.
        if (watermark < seed.c) return null

        if (stateAt(signals, seed.c) != "unknown") return null

        val proof = proving(signals, seed.c) ?: watermark

        // A proving signal exactly at the seed end yields no gap. For example, with c=1000, a
        // foreground at 1000 gives null, and one at 1500 gives (1000, 1500).
        return if (proof > seed.c) seed.c to proof else null
    }

    /** Returns held rows at the seed end to usage and, for a gap [span], holds the usage row there and
     *  writes the gap. Runs only while the compaction point is before the seed start. */
    fun project(s: NativeStore, seed: Seed, span: Pair<Long, Long>?) {
        val through = s.scalar("SELECT coalesce((SELECT compacted_through FROM collector_config WHERE singleton=1),0)")
        // The compaction point defaults to 0 without a config row. Once it reaches the seed start,
        // this does nothing.
        if (through >= seed.start) return

        // Removes the gap from an earlier run so that a recomputed span replaces it instead of
        // adding a second gap row.
        s.exec(
            "DELETE FROM collector_coverage WHERE source='usage' AND start_ms=? AND state='gap' AND reason=?",
            seed.c,
            gapReason(seed),
        )

        val held = s.query(
            "SELECT end_ms,state,reason FROM collector_coverage WHERE source=? AND start_ms=? AND state LIKE 'held:%'",
            HELD,
            seed.c,
        ).use { q ->
            buildList {
                while (q.moveToNext()) add(Triple(q.getLong(0), q.getString(1), q.getString(2)))
            }
        }
        for ((releaseEnd, heldState, heldReason) in held) {

            // A held row ending where the new gap ends stays held, because the gap written below
            // covers that same span again.
            if (span != null && span.second == releaseEnd) continue

            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("usage", seed.c, releaseEnd, heldState!!.removePrefix("held:"), heldReason),
            )

            s.exec(
                "DELETE FROM collector_coverage WHERE source=? AND start_ms=? AND end_ms=?",
                HELD,
                seed.c,
                releaseEnd,
            )
        }

        if (span != null) {
            // An existing usage row on exactly the gap span is moved under HELD with a "held:"
            // prefix. A later run without that span returns it to usage.
            val row = s.query(
                "SELECT state,reason FROM collector_coverage WHERE source='usage' AND start_ms=? AND end_ms=?",
                span.first,
                span.second,
            ).use { q -> if (q.moveToFirst()) Pair(q.getString(0), q.getString(1)) else null }

            if (row != null) {
                s.insert(
                    "collector_coverage",
                    "source,start_ms,end_ms,state,reason",
                    listOf(HELD, span.first, span.second, "held:${row.first}", row.second),
                )

                s.exec("DELETE FROM collector_coverage WHERE source='usage' AND start_ms=? AND end_ms=?", span.first, span.second)
            }

            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("usage", span.first, span.second, "gap", gapReason(seed)),
            )

            return
        }
    }

    /** Writes a coverage row, held under usage-boundary when a boundary gap already covers the same span. */
    fun cover(s: NativeStore, start: Long, end: Long, state: String, reason: String) {
        // Only a boundary gap on the exact same start and end holds the row. Overlapping gaps do
        // not.
        val held = s.scalar(
            "SELECT count(*) FROM collector_coverage WHERE source='usage' AND start_ms=? AND end_ms=? AND state='gap' AND reason IN ('replacement_boundary_unknown','return_boundary_unknown')",
            start,
            end,
        ) > 0L

        s.insert(
            "collector_coverage",
            "source,start_ms,end_ms,state,reason",
            listOf(if (held) HELD else "usage", start, end, if (held) "held:$state" else state, reason),
        )
    }

    data class Seed(val start: Long, val c: Long, val reason: String = "replacement")
}
