/*
 * Reads measurement entries from a native store and works out each entry's effective time and
 * visibility by layering live overrides and pending intents over the stored rows. Most public
 * reads run inside readSnapshot. The private states builder emits a CTE prefix: native merges
 * synced metric rows with unsynced collector rows, and effective resolves hidden, at_s and at_n.
 * latestManual, page and previous all query effective; when a window is given, args supplies its
 * ten bind values ahead of each query's own values. page and previous also filter sources through
 * enabled, while history pages the stored revisions of one entry.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class MeasurementReader(private val p: PersonalStore) {
    private val nativeStore = p.s

    /**
     * checkNotNull throws IllegalStateException when CollectorStore finds no metric for this id
     * and rev.
     */
    fun revision(id: ByteArray, rev: Long, desired: Boolean): MetricObservation =
        nativeStore.readSnapshot { checkNotNull(CollectorStore(nativeStore, p.registry).readMetric(id, desired, rev)) }

    /**
     * Uses the editor's effectiveAt when set; otherwise it takes the record's single.at time, or
     * start when at is absent, and lets the newest live time-setting override replace it.
     * getJSONObject throws if the record has no single object.
     */
    fun effectiveTime(e: MeasurementEditor): Instant = e.effectiveAt ?: nativeStore.readSnapshot {
        val row = e.observation.record.getJSONObject("single").optJSONObject("at")
            ?: e.observation.record.getJSONObject("start")
        var value = AuthorTime.at(row)
        // Ties on the change time go to the larger override id, so the winner is deterministic.
        nativeStore.query("SELECT o.start_s,o.start_n FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.time_set=1 AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1", uuid(e.id)).use {
            if (it.moveToFirst()) value = Instant.ofEpochSecond(it.getLong(0), it.getInt(1).toLong())
        }
        value
    }

    /**
     * A non-zero visibility_hidden on the newest live override means hidden; fallback applies only
     * when no override sets visibility.
     */
    fun authorHidden(id: ByteArray, fallback: Boolean): Boolean =
        nativeStore.query("SELECT o.visibility_hidden FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.visibility_hidden IS NOT NULL AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1", id).use {
            if (it.moveToFirst()) it.getInt(0) != 0 else fallback
        }

    fun latestManual(): String? = nativeStore.readSnapshot {
        // Passing no window makes states emit no candidates CTE, so this query needs no bind
        // values.
        val sql = states("16", null) + " SELECT m.id FROM effective m JOIN source x ON x.sid=m.source WHERE x.origin='USER' AND m.deleted=0 AND m.hidden=0 ORDER BY m.at_s DESC,m.at_n DESC,m.id DESC LIMIT 1"
        nativeStore.query(sql).use { if (it.moveToFirst()) uuid(it.getBlob(0)) else null }
    }

    fun history(id: String, after: Long? = null): MeasurementHistoryPage = nativeStore.readSnapshot {
        // Pages by rev descending; after is an exclusive upper bound, and one extra row is fetched
        // to detect a further page. The value comes from f64_bits read as raw double bits, or else
        // from the parsed decimal_value, and is null if that text doesn't parse.
        val rows = nativeStore.query("SELECT rev,coalesce(single_s,start_s),coalesce(single_n,start_n),f64_bits,decimal_value FROM metric WHERE id=? AND point_count=1 AND (? IS NULL OR rev<?) ORDER BY rev DESC LIMIT 21", uuid(id), after, after).use { c ->
                buildList {
                    while (c.moveToNext()) add(MeasurementRevision(c.getLong(0), Instant.ofEpochSecond(c.getLong(1), c.getInt(2).toLong()), if (!c.isNull(3)) java.lang.Double.longBitsToDouble(c.getLong(3)) else c.getString(4)?.toDoubleOrNull()))
                }
            }
            // Example: 21 rows come back, so the page keeps 20 and its cursor is the 20th rev; the
            // next call with that value resumes below it. With 20 rows or fewer the cursor is
            // null.
            MeasurementHistoryPage(rows.take(20), rows.getOrNull(19)?.rev?.takeIf { rows.size > 20 })
    }

    private fun bounds(first: java.time.LocalDate, last: java.time.LocalDate, zone: String): Pair<Instant, Instant> {
        // Throws IllegalArgumentException unless the span is at most 30 calendar days: Jan 1 to
        // Jan 30 gives 29 and passes, Jan 1 to Jan 31 gives 30 and fails. The end instant is the
        // start of the day after last, so it is exclusive.
        require(last >= first && ChronoUnit.DAYS.between(first, last) < 30)
        return first.atStartOfDay(ZoneId.of(zone)).toInstant() to last.plusDays(1).atStartOfDay(ZoneId.of(zone)).toInstant()
    }

    // SQL filter that admits non-Health-Connect sources and only those Health Connect sources enabled in the context.
    private fun enabled(context: JSONObject): String {
        val allowed = nativeStore.query("SELECT sid,origin,package,device FROM source WHERE origin='HEALTH_CONNECT'").use { c ->
            buildList {
                while (c.moveToNext()) {
                    if (LocalDayReader.sourceEnabled(context, c.getString(1), if (c.isNull(2)) null else String(c.getBlob(2)), uuid(c.getBlob(3)))) add(c.getLong(0))
                }
            }
        }
        // An empty IN list is not valid SQL, so -1 is written in its place.
        return "(x.origin<>'HEALTH_CONNECT' OR m.source IN (${if (allowed.isEmpty()) "-1" else allowed.joinToString(",")}))"
    }

    // Builds the CTE prefix resolving each entry's effective visibility and time; with a window, only candidates in it are scanned.
    private fun states(code: String, window: Pair<Instant, Instant>?): String {
        // Overrides that start inside the window are included, so an entry moved into the window
        // by an override is still scanned. The BETWEEN tests check whole seconds only.
        val candidates = if (window == null) "" else "candidates AS (\n          SELECT m.id FROM metric m JOIN entity e ON e.id=m.id AND e.rev=m.rev WHERE m.code IN ($code) AND m.point_count=1 AND ((m.single_s IS NULL AND m.start_s BETWEEN ? AND ?) OR m.single_s BETWEEN ? AND ?)\n          UNION SELECT m.id FROM collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev WHERE m.code IN ($code) AND i.status<>'synced' AND ((m.single_s IS NULL AND m.start_s BETWEEN ? AND ?) OR m.single_s BETWEEN ? AND ?)\n          UNION SELECT o.target FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.time_set=1 AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 AND o.start_s BETWEEN ? AND ?)," 
        val join = if (window == null) "" else "JOIN candidates c ON c.id=m.id"
        // A synced metric row is skipped while a pending collector item exists, so each id comes
        // from only one side. For hidden, a pending hide or show intent wins over the newest
        // override, which wins over the row's flag; the time is the override start, else single,
        // else start. code is pasted into the SQL text, so only fixed literals are passed.
        return "WITH $candidates native AS (\n          SELECT m.id,m.source,m.code,m.start_s,m.start_n,m.single_s,m.single_n,e.deleted,e.hidden FROM metric m JOIN entity e ON e.id=m.id AND e.rev=m.rev $join WHERE m.code IN ($code) AND m.point_count=1 AND NOT EXISTS(SELECT 1 FROM collector_item i WHERE i.id=m.id AND i.status<>'synced')\n          UNION ALL SELECT m.id,m.source,m.code,m.start_s,m.start_n,m.single_s,m.single_n,i.deleted,coalesce(e.hidden,0) FROM collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev LEFT JOIN entity e ON e.id=m.id $join WHERE m.code IN ($code) AND m.point_count=1 AND i.status<>'synced'),\n          effective AS (SELECT m.id,m.source,m.code,m.deleted,coalesce((SELECT CASE action WHEN 'hide' THEN 1 WHEN 'show' THEN 0 ELSE NULL END FROM personal_intent pi WHERE pi.id=m.id AND pi.action IN ('hide','show') AND pi.status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1),(SELECT o.visibility_hidden FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=m.id AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 AND o.visibility_hidden IS NOT NULL ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1),m.hidden) hidden,\n            coalesce((SELECT o.start_s FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=m.id AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 AND o.time_set=1 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1),m.single_s,m.start_s) at_s,\n            coalesce((SELECT o.start_n FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=m.id AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 AND o.time_set=1 ORDER BY o.changed_s DESC,o.changed_n DESC,o.id DESC LIMIT 1),m.single_n,m.start_n) at_n FROM native m)"
    }

    // Bind values for the five BETWEEN pairs of the candidates CTE.
    private fun args(window: Pair<Instant, Instant>) = buildList {
        // Each pair is the window's start and end epoch seconds; the exact nanosecond bounds are
        // applied later in the outer query.
        repeat(5) { add(listOf(window.first.epochSecond, window.second.epochSecond)) }
    }.flatten().toTypedArray()

    /**
     * startAt and endAt replace either end of the day bounds, but bounds still checks the dates.
     * Codes are 16 when weightOnly is set, otherwise 9 and 16.
     */
    fun page(first: java.time.LocalDate, last: java.time.LocalDate, zone: String, context: JSONObject, after: String? = null, weightOnly: Boolean = false, startAt: Instant? = null, endAt: Instant? = null): MeasurementPage = nativeStore.readSnapshot {
        val fallback = bounds(first, last, zone)
        val window = (startAt ?: fallback.first) to (endAt ?: fallback.second)
        val prefix = states(if (weightOnly) "16" else "9,16", window)
        val sql = "$prefix SELECT m.id FROM effective m JOIN source x ON x.sid=m.source WHERE (m.at_s,m.at_n)>=(?,?) AND (m.at_s,m.at_n)<(?,?) AND ${enabled(context)} AND m.id>? ORDER BY m.id LIMIT 257"
        // Binds the ten candidate values, then the start and end seconds and nanos, then the
        // cursor id.
        val ids = nativeStore.query(sql, *(args(window).toList() + listOf(window.first.epochSecond, window.first.nano, window.second.epochSecond, window.second.nano, after?.let(::uuid) ?: ByteArray(0))).toTypedArray()).use { c -> buildList { while (c.moveToNext()) add(uuid(c.getBlob(0))) } }
        // Fetches 257 ids to detect more; the items are re-sorted for display, but the cursor
        // stays the 256th id in id order.
        val items = ids.take(256).map { p.measurementSummary(it) }.sortedWith(compareBy({ it.effectiveAt }, { it.id }))
        MeasurementPage(items, ids.getOrNull(255)?.takeIf { ids.size > 256 })
    }

    fun previous(e: MeasurementSummary, first: java.time.LocalDate, last: java.time.LocalDate, zone: String, context: JSONObject): MeasurementSummary? = nativeStore.readSnapshot {
        val window = bounds(first, last, zone)
        val prefix = states("16", window)
        // The row-value comparison on time, nanos and id finds the entry strictly before e, with
        // the id breaking ties. Only code 16 that is visible and not deleted counts.
        val sql = "$prefix SELECT m.id FROM effective m JOIN source x ON x.sid=m.source WHERE m.deleted=0 AND m.hidden=0 AND ${enabled(context)} AND (m.at_s,m.at_n)>=(?,?) AND (m.at_s,m.at_n)<(?,?) AND (m.at_s,m.at_n,m.id)<(?,?,?) ORDER BY m.at_s DESC,m.at_n DESC,m.id DESC LIMIT 1"
        val id = nativeStore.query(sql, *(args(window).toList() + listOf(window.first.epochSecond, window.first.nano, window.second.epochSecond, window.second.nano, e.effectiveAt.epochSecond, e.effectiveAt.nano, uuid(e.id))).toTypedArray()).use { if (it.moveToFirst()) uuid(it.getBlob(0)) else null }
        id?.let(p::measurementSummary)
    }

    companion object {
        /**
         * Example: first is Mar 1 and time falls on Mar 3 local date in viewingZone, giving 2;
         * dates before first give negative values.
         */
        fun civilPosition(time: Instant, first: java.time.LocalDate, viewingZone: String): Int =
            ChronoUnit.DAYS.between(first, time.atZone(ZoneId.of(viewingZone)).toLocalDate()).toInt()
    }
}
