package app.ralrevel.preview

/**
 * Seeds written for a returned database: one transaction writes the usage
 * collector checkpoint an hour before the boundary and the usage, health and
 * calendar boundary coverage rows, all with the return reason.
 */
object ReturnSeeds {
    fun write(s: NativeStore, r: ReplaceMoment, boot: Int) {
        s.transaction {
            val c = r.ceilMs
            // 3600000 ms is one hour. For example, ceilMs 7200000 puts the checkpoint start, end
            // and watermark at 3600000, and usage coverage at 3600000 to 7200000.
            val start = c - 3600000L
            s.insert(
                "collector_checkpoint",
                "name,mode,token,page,start_ms,end_ms,watermark,status,boot",
                listOf("usage", "events", null, null, start, start, start, "ready", boot),
            )
            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("usage-boundary", start, c, "seed", "return"),
            )
            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("health-boundary", r.nanos, r.nanos, "seed", "return"),
            )
            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("calendar-boundary", c, c, "seed", "return"),
            )
        }
    }

    /**
     * What's wrong with the seed, or null when it matches: usage, health and
     * calendar boundaries at the moment with the return reason, the usage
     * checkpoint at the boundary start, and (when fresh) no carried rows.
     * An unreadable store is its own failure.
     */
    fun problem(s: NativeStore, r: ReplaceMoment, fresh: Boolean): String? = try {
        // Checks run in order inside one snapshot, so the first failure names the result.
        // Exceptions escaping the snapshot become seed_unreadable.
        s.readSnapshot {
            val b = UsageBoundary.of(s)
                ?: return@readSnapshot "seed_missing"
            if (b.reason != "return" ||
                b.c != r.ceilMs ||
                b.start != r.ceilMs - 3600000L
            ) {
                return@readSnapshot "seed_boundary"
            }
            // A throwing reader counts as a mismatch here, not as seed_unreadable.
            if (runCatching { HealthBoundary.of(s) }.getOrNull() != r.nanos) {
                return@readSnapshot "seed_health"
            }
            if (runCatching { ReturnCalendar.boundary(s) }.getOrNull() != r.ceilMs) {
                return@readSnapshot "seed_calendar"
            }
            val checkpoint = s.query(
                "SELECT start_ms,watermark FROM collector_checkpoint WHERE name='usage'",
            ).use { row ->
                if (row.moveToFirst()) row.getLong(0) to row.getLong(1) else null
            } ?: return@readSnapshot "seed_checkpoint"
            // start_ms must equal the boundary start exactly. The watermark may have moved past
            // it, but never behind it.
            if (checkpoint.first != b.start || checkpoint.second < b.start) {
                return@readSnapshot "seed_checkpoint"
            }
            // Only fresh stores require every carried table to be empty.
            if (fresh) {
                val carried =
                    s.scalar(
                        "SELECT (SELECT count(*) FROM usage_alias)+" +
                            "(SELECT count(*) FROM collector_item)+" +
                            "(SELECT count(*) FROM source_pending)+" +
                            "(SELECT count(*) FROM outbox)+" +
                            "(SELECT count(*) FROM writer)+" +
                            "(SELECT count(*) FROM collector_config)",
                    )
                if (carried != 0L) return@readSnapshot "seed_carried"
            }
            null
        }
    } catch (_: Exception) {
        "seed_unreadable"
    }
}
