/*
 * Seeds the collector tables for a replacement anchored at moment C, then checks that seed.
 * `write` inserts, inside one `s.transaction` block, a usage checkpoint and usage coverage
 * starting one hour before C's millisecond ceiling, plus a zero-width health coverage at C's
 * nanoseconds. When a device is given it also inserts a config row. `problem` reads those rows
 * back in a single snapshot and compares them with the same C and device. It returns the first
 * mismatch as a reason code.
 */
package app.ralrevel.preview

import org.json.JSONObject

/** Writes and verifies the collector seeds of a replacement at the moment C. */
internal object ReplaceSeeds {
    fun write(s: NativeStore, c: ReplaceMoment, device: ByteArray?, context: JSONObject, boot: Int) {
        s.transaction {
            // The lower bound is one hour before C; for example, a `ceilMs` of 10_000_000 gives
            // `lo` = 6_400_000.
            val lo = c.ceilMs - 3_600_000L
            device?.let {
                // The config row is written only when a device is given.
                s.insert(
                    "collector_config",
                    "singleton,device,cleanup_enabled,compacted_through,rule,zone,rollover",
                    listOf(1, it, 0, 0, context.optInt("dayRule", 1), context.getString("zone"), context.optInt("rolloverHour", 0)),
                )
            }
            // Start, end and watermark all equal `lo`, which is what `problem` later requires of
            // the checkpoint start.
            s.insert(
                "collector_checkpoint",
                "name,mode,token,page,start_ms,end_ms,watermark,status,boot",
                listOf("usage", "events", null, null, lo, lo, lo, "ready", boot),
            )
            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("usage-boundary", lo, c.ceilMs, "seed", "replacement"),
            )
            // The start equals the end here, and `problem` compares this value exactly against
            // `HealthBoundary.of`.
            s.insert(
                "collector_coverage",
                "source,start_ms,end_ms,state,reason",
                listOf("health-boundary", c.nanos, c.nanos, "seed", "replacement"),
            )
        }
    }

    /** Null on exact agreement, otherwise the first mismatching seed reason. */
    fun problem(s: NativeStore, c: ReplaceMoment, device: ByteArray?, fresh: Boolean = true): String? =
        // All reads share one snapshot.
        s.readSnapshot {
            val seed = UsageBoundary.of(s) ?: return@readSnapshot "seed_missing"
            // Mirrors `write`: the boundary must be tagged replacement, end at C's ceiling and
            // start exactly one hour earlier.
            if (seed.reason != "replacement" || seed.c != c.ceilMs || seed.start != c.ceilMs - 3_600_000L)
                return@readSnapshot "seed_boundary"
            // A throw from `HealthBoundary.of` counts as a mismatch, the same as a different
            // value.
            if (runCatching { HealthBoundary.of(s) }.getOrNull() != c.nanos) return@readSnapshot "seed_health"
            val checkpoint = s.query(
                "SELECT start_ms,watermark FROM collector_checkpoint WHERE name='usage'",
            ).use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
            if (checkpoint == null) return@readSnapshot "seed_checkpoint"
            // The start must equal the seed start; the watermark may have moved past it but not
            // below it.
            if (checkpoint.first != seed.start || checkpoint.second < seed.start) return@readSnapshot "seed_checkpoint"
            // Checked only when a device is given; a config table with no rows also fails.
            device?.let { d ->
                val bound = s.query("SELECT device FROM collector_config WHERE singleton=1")
                    .use { it.moveToFirst() && d.contentEquals(it.getBlob(0)) }
                if (!bound) return@readSnapshot "seed_device"
            }
            // A fresh seed must leave all of these tables empty.
            if (
                fresh &&
                s.scalar("SELECT (SELECT count(*) FROM usage_alias)+(SELECT count(*) FROM collector_item)+(SELECT count(*) FROM source_pending)+(SELECT count(*) FROM outbox)+(SELECT count(*) FROM writer)") != 0L
            ) {
                // A row in any of `usage_alias`, `collector_item`, `source_pending`, `outbox` or
                // `writer` fails a fresh check; passing `fresh` = false skips it.
                return@readSnapshot "seed_carried"
            }
            // Reaching here means every check agreed.
            null
        }

    /** Describes each seeded table and column. */
    val COLUMNS: List<String> = listOf(
        "collector_config.singleton=1",
        "collector_config.device=<old device or none>",
        "collector_config.cleanup_enabled=0",
        "collector_config.compacted_through=0",
        "collector_config.rule/zone/rollover=<new context>",
        "collector_checkpoint(name='usage',mode='events',token=NULL,page=NULL,start_ms=C−L,end_ms=C−L,watermark=C−L,status='ready',boot=<boot count>)",
        "collector_coverage(source='usage-boundary',start_ms=C−L,end_ms=C,state='seed',reason='replacement')",
        "collector_coverage(source='health-boundary',start_ms=end_ms=C in ns (exact),state='seed',reason='replacement')",
    )
}
