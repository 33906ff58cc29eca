/*
 * Reads one source package's workout samples and totals for a time window inside a single read
 * snapshot of NativeStore. read looks up each metric code in the registry JSON and fetches raw
 * points through samples, which unions synced and still-pending rows. It then converts, filters
 * and derives pace and stride trends from those points. Step and elevation totals come from
 * quantities, which reads only single-point metrics lying fully inside the window. More than LIMIT
 * points sets truncated, while more than QUANTITY_LIMIT quantity rows makes that total null.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import kotlin.text.Charsets
import org.json.JSONObject

object WorkoutSeries {
    /**
     * samples fetches LIMIT + 1 rows so that going over the cap can be detected.
     */
    const val LIMIT = 20_000
    /**
     * More quantity rows than this gives a null total rather than a partial sum.
     */
    const val QUANTITY_LIMIT = 2_000

    // Rows still pending in the collector (local) or already synced and visible.
    private fun admitted(local: Boolean): String =
        if (local) {
            "i.status<>'synced' AND i.deleted=0 AND ${EntryVisibility.hidden("m.id", "coalesce(e.hidden,0)")}=0"
        } else {
            "e.deleted=0 AND ${EntryVisibility.hidden("m.id", "e.hidden")}=0 AND NOT EXISTS(SELECT 1 FROM collector_item x WHERE x.id=m.id AND x.status<>'synced')"
        }

    /**
     * Only metric rows whose rev equals the collector item's generation or the entity's rev are
     * joined; both sides join source so queries can filter by package.
     */
    private fun from(local: Boolean): String =
        (if (local) {
            "collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev LEFT JOIN entity e ON e.id=m.id"
        } else {
            "metric m JOIN entity e ON e.id=m.id AND e.rev=m.rev"
        }) + " JOIN source src ON src.sid=m.source"

    fun read(
        s: NativeStore,
        registry: JSONObject,
        start: Instant,
        end: Instant,
        pkg: String?,
    ): WorkoutExtras = s.readSnapshot {
        // A missing package or an empty or reversed window returns empty extras without querying.
        if (pkg == null || !end.isAfter(start)) {
            return@readSnapshot WorkoutExtras(emptyList(), null, null, false)
        }
        val bytes = pkg.toByteArray(Charsets.UTF_8)
        var truncated = false

        // Turns raw (seconds, nanos, double bits) rows into instants and values, keeps the first
        // LIMIT, drops non-finite values and points outside [start, end], and keeps one point per
        // instant. SQL filters only on whole seconds, so a point at end's second plus 500 ms
        // passes the query but is removed here.
        fun series(type: String): List<Pair<Instant, Double>> {
            // The registry must hold this type with an int code, otherwise org.json throws.
            val code = registry.getJSONObject(type).getInt("code")
            val points = samples(s, code, start, end, bytes)
            // A size above LIMIT means rows were cut, since at most LIMIT + 1 are fetched.
            if (points.size > LIMIT) truncated = true
            return points.take(LIMIT)
                .map { Instant.ofEpochSecond(it.first, it.second.toLong()) to java.lang.Double.longBitsToDouble(it.third) }
                .filter { it.second.isFinite() && !it.first.isBefore(start) && !it.first.isAfter(end) }
                .distinctBy { it.first }
        }

        // Speed is stored in m/s; trends use km/h.
        val speed = series("SPEED").map { it.first to it.second * 3.6 }
        val cadenceSeries = series("STEPS_CADENCE")
        val power = series("POWER")
        val trends = mutableListOf<WorkoutTrend>()
        if (speed.isNotEmpty()) {
            // Pace is added before speed, and only if some speed is above the standstill
            // threshold.
            pace(speed).takeIf { it.isNotEmpty() }?.let { trends += WorkoutTrend("PACE", it) }
            trends += WorkoutTrend("SPEED", listOf(speed))
        }
        if (cadenceSeries.isNotEmpty()) trends += WorkoutTrend("CADENCE", listOf(cadenceSeries))
        if (speed.isNotEmpty() && cadenceSeries.isNotEmpty()) {
            stride(speed, cadenceSeries).takeIf { it.isNotEmpty() }?.let { trends += WorkoutTrend("STRIDE", it) }
        }
        power.takeIf { it.isNotEmpty() }?.let { trends += WorkoutTrend("POWER", listOf(it)) }

        // Steps are summed as integers; no rows or more than QUANTITY_LIMIT rows (for example
        // 2,001) give null.
        val steps = quantities(s, registry.getJSONObject("STEPS").getInt("code"), start, end, bytes, "i64")
            .takeIf { it.isNotEmpty() && it.size <= QUANTITY_LIMIT }?.sum()

        // Elevation rows hold double bits decoded per row, and a non-finite sum becomes null.
        val elevation = quantities(s, registry.getJSONObject("ELEVATION").getInt("code"), start, end, bytes, "f64_bits")
            .takeIf { it.isNotEmpty() && it.size <= QUANTITY_LIMIT }?.sumOf { java.lang.Double.longBitsToDouble(it) }
            ?.takeIf(Double::isFinite)

        // truncated reflects only the sample series, never the quantity caps.
        WorkoutExtras(trends, steps, elevation, truncated)
    }

    private fun samples(
        s: NativeStore,
        code: Int,
        start: Instant,
        end: Instant,
        pkg: ByteArray,
    ): List<Triple<Long, Int, Long>> {
        // Metrics with several points read from the point table.
        fun many(where: String, local: Boolean): String =
            "SELECT p.at_s t,p.at_n n,p.f64_bits v FROM ${from(local)} JOIN ${if (local) "collector_point" else "point"} p ON p.id=m.id AND p.rev=m.rev WHERE $where AND m.point_count>1 AND p.f64_bits IS NOT NULL AND p.at_s BETWEEN ? AND ? AND ${admitted(local)}"

        // Metrics with a single point carry their value inline.
        fun single(where: String, local: Boolean): String =
            "SELECT coalesce(m.single_s,m.start_s) t,coalesce(m.single_n,m.start_n) n,m.f64_bits v FROM ${from(local)} WHERE $where AND m.point_count=1 AND m.f64_bits IS NOT NULL AND coalesce(m.single_s,m.start_s) BETWEEN ? AND ? AND ${admitted(local)}"

        // A metric matches when it starts at or before the window end and ends at or after the
        // window start, using its start when it has no end.
        val overlaps = "m.code=? AND src.package=? AND m.start_s<=? AND coalesce(m.end_s,m.start_s)>=?"
        // Arguments follow placeholder order: code, package, end and start for the overlap test,
        // then start and end for the BETWEEN; each of the four subqueries takes the same six.
        val rowArgs = arrayOf<Any>(code, pkg, end.epochSecond, start.epochSecond, start.epochSecond, end.epochSecond)
        // ORDER BY and LIMIT apply to the whole union, so the earliest points across synced and
        // pending rows are kept.
        return s.query(
            many(overlaps, false) + " UNION ALL " + single(overlaps, false) + " UNION ALL " + many(overlaps, true) + " UNION ALL " + single(overlaps, true) + " ORDER BY t,n LIMIT ?",
            arrayOf(*rowArgs, *rowArgs, *rowArgs, *rowArgs, LIMIT + 1),
        ).use { rs -> buildList { while (rs.moveToNext()) add(Triple(rs.getLong(0), rs.getInt(1), rs.getLong(2))) } }
    }

    private fun quantities(
        s: NativeStore,
        code: Int,
        start: Instant,
        end: Instant,
        pkg: ByteArray,
        column: String,
    ): List<Long> {
        // Unlike samples, the metric must start and end inside the window, so one straddling an
        // edge is left out; the column name is pasted into the SQL.
        fun one(local: Boolean): String =
            "SELECT m.$column v FROM ${from(local)} WHERE m.code=? AND src.package=? AND m.point_count=1 AND m.start_s>=? AND coalesce(m.end_s,m.start_s)<=? AND m.$column IS NOT NULL AND ${admitted(local)}"

        val args = arrayOf<Any>(code, pkg, start.epochSecond, end.epochSecond)
        // With no ORDER BY, row order does not matter here: callers only sum the rows, and drop
        // them when there are more than QUANTITY_LIMIT.
        return s.query(
            one(false) + " UNION ALL " + one(true) + " LIMIT ?",
            arrayOf(*args, *args, QUANTITY_LIMIT + 1),
        ).use { rs -> buildList { while (rs.moveToNext()) add(rs.getLong(0)) } }
    }

    // Pace in seconds per km, split where the speed drops to a standstill.
    internal fun pace(speed: List<Pair<Instant, Double>>): List<List<Pair<Instant, Double>>> {
        // Each moving point becomes 3600 / kph, so 12 km/h gives 300 s per km; speeds of 0.1 km/h
        // or less close the segment, and repeated stops add no empty segments.
        val segments = mutableListOf<List<Pair<Instant, Double>>>()
        var segment = mutableListOf<Pair<Instant, Double>>()
        speed.forEach { (instant, kph) ->
            if (kph > 0.1) segment += instant to 3_600.0 / kph else if (segment.isNotEmpty()) {
                segments += segment
                segment = mutableListOf()
            }
        }
        // Flush the last open segment.
        if (segment.isNotEmpty()) segments += segment
        return segments
    }

    // Stride length in cm from speed and the nearest cadence sample within 2 s.
    internal fun stride(
        speed: List<Pair<Instant, Double>>,
        cadence: List<Pair<Instant, Double>>,
    ): List<List<Pair<Instant, Double>>> {
        val segments = mutableListOf<List<Pair<Instant, Double>>>()
        // Cadence must be sorted by time for the binary search.
        val cadenceSorted = cadence.sortedBy { it.first }
        var segment = mutableListOf<Pair<Instant, Double>>()
        speed.forEach { (instant, kph) ->
            val index = cadenceSorted.binarySearchBy(instant) { (sample, _) -> sample }
            val nearest = listOfNotNull(cadenceSorted.getOrNull(if (index >= 0) index else -index - 1), cadenceSorted.getOrNull((if (index >= 0) index else -index - 1) - 1))
                .minByOrNull { (Duration.between(it.first, instant)).abs() }
            // The neighbour must be within 2,000 ms and have positive cadence, and speed must be
            // positive; otherwise the segment breaks.
            val value = nearest?.takeIf { (Duration.between(it.first, instant)).abs().toMillis() <= 2_000 && it.second > 0 && kph > 0 }
            // For example, 10.8 km/h is 3 m/s, or 180 m per minute; at cadence 180 that is 1 m,
            // which gives 100 cm.
            if (value != null) segment += instant to kph / 3.6 * 60 / value.second * 100 else if (segment.isNotEmpty()) {
                segments += segment
                segment = mutableListOf()
            }
        }
        // Flush the last open segment.
        if (segment.isNotEmpty()) segments += segment
        return segments
    }
}
