/*
 * Works out one distance per exercise entry. An author value comes first, then the workout
 * record's own distance, and otherwise the sum of Health Connect DISTANCE measurements from the
 * same package inside a ±60 s window around the entry's original span. evaluate holds every
 * decision rule over data it is given. resolveBatch gathers that data: one competing-workout read
 * over the union of all windows, one source lookup, then per package and per chunk an
 * out-of-window check and an inside-window read, each passed back into evaluate. Results are keyed
 * by repKey, and every measurement query is a UNION ALL of a metric/entity arm and a
 * collector_metric/collector_item arm.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant

object ExerciseDistance {
    /**
     * Requests per out-of-window and inside-window query; each request adds nine bound values to
     * the VALUES table and four to the window OR list.
     */
    private const val CHUNK_SIZE = 16
    const val DISTANCE_CODE = 5
    /**
     * evaluate rejects more than this many inside-window records, so the readers stop at one past
     * it (2001) rather than reading everything.
     */
    const val QUANTITY_LIMIT = 2000
    const val TOLERANCE_SECONDS = 60L
    /**
     * These reason texts are stored in the result; a successful measurement sum carries an empty
     * reason instead.
     */
    const val REASON_AUTHOR_OVERRIDE = "действует авторская правка"
    const val REASON_WORKOUT_RECORD = "в записи тренировки уже указано расстояние"
    const val REASON_COMPETING_WORKOUT = "пересечение с другой тренировкой источника"
    const val REASON_OUT_OF_TOLERANCE = "запись выходит за допуск ±60 с"
    const val REASON_LIMIT_EXCEEDED = "превышен предел 2000 записей"
    const val REASON_NO_RECORDS = "нет записей DISTANCE источника"
    const val REASON_OVERLAPPING = "пересекающиеся измерения"

    // Finite, non-negative value: REAL bits of a positive finite double or -0.0, else a numeric decimal text.
    private const val FINITE_NON_NEGATIVE_SQL = "((m.f64_bits IS NOT NULL AND ((m.f64_bits>=0 AND m.f64_bits<9218868437227405312) OR m.f64_bits=-9223372036854775808)) OR (m.f64_bits IS NULL AND m.decimal_value IS NOT NULL AND trim(m.decimal_value)<>'' AND ltrim(trim(m.decimal_value),'+-') GLOB '[0-9.]*' AND trim(m.decimal_value) NOT GLOB '*[^0-9.eE+-]*' AND CAST(m.decimal_value AS REAL)>=0.0 AND CAST(m.decimal_value AS REAL)<9e999))"

    /**
     * Rules run in a fixed order and the first match wins, so a competing workout outranks an
     * out-of-window record, which outranks the limit. Example: samples [0 s–10 s, 5 m] and [10
     * s–20 s, 7 m] only touch, because the previous end is not after the next start, so the result
     * is 12.0 with a count of 2.
     */
    fun evaluate(
        input: ExerciseDistanceInput,
        competingWorkouts: List<CompetingWorkout>,
        hasOutOfWindowDistance: Boolean,
        insideWindowRecords: List<DistanceSample>
    ): ExerciseDistanceResult {
        // The author override wins even when authorMeters is null, negative or non-finite; meters
        // is then null but the origin stays AUTHOR_OVERRIDE.
        if (input.authorExerciseSet) {
            val meters = input.authorMeters?.takeIf { it.isFinite() && it >= 0.0 }?.let { normalizeZero(it) }
            return ExerciseDistanceResult(meters, ExerciseDistanceOrigin.AUTHOR_OVERRIDE, 0, REASON_AUTHOR_OVERRIDE)
        }
        val record = input.recordMeters?.takeIf { it.isFinite() && it >= 0.0 }
        if (record != null) return ExerciseDistanceResult(normalizeZero(record), ExerciseDistanceOrigin.WORKOUT_RECORD, 0, REASON_WORKOUT_RECORD)
        val end = input.origEnd
        val pkg = input.pkg
        // Fallback needs a Health Connect entry with a package and a span of positive length; a
        // missing or zero-length end gives NONE with the no-records reason.
        if (!input.isHealthConnect || pkg.isNullOrEmpty() || end == null || !end.isAfter(input.origStart)) {
            return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_NO_RECORDS)
        }
        // Example: an original span of 10:00:00–10:30:00 gives a window of 09:59:00–10:31:00.
        val wStart = input.origStart.minusSeconds(TOLERANCE_SECONDS)
        val wEnd = end.plusSeconds(TOLERANCE_SECONDS)
        // A competitor is a workout from the same package outside this entry's group. A
        // positive-length one must overlap the window strictly, so merely touching a window edge
        // does not count. A zero-length one counts when its instant lies in the window, edges
        // included.
        val competing = competingWorkouts.any {
            it.pkg == pkg && it.key !in input.groupMemberKeys &&
                if (it.end.isAfter(it.start)) it.start.isBefore(wEnd) && it.end.isAfter(wStart)
                else !it.start.isBefore(wStart) && !it.start.isAfter(wEnd)
        }
        if (competing) return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_COMPETING_WORKOUT)
        if (hasOutOfWindowDistance) return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_OUT_OF_TOLERANCE)
        // Exactly 2000 records still pass; only 2001 or more are rejected.
        if (insideWindowRecords.size > QUANTITY_LIMIT) return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_LIMIT_EXCEEDED)
        if (insideWindowRecords.isEmpty()) return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_NO_RECORDS)
        // Sorting by start then end lets the loop compare neighbours only: if A overlapped a later
        // C, then A.end > C.start ≥ B.start, so A already overlaps the B between them.
        val sorted = insideWindowRecords.sortedWith(compareBy({ it.start }, { it.end }))
        for (i in sorted.indices) {
            val current = sorted[i]
            // A single negative or non-finite sample rejects the whole set.
            if (!current.meters.isFinite() || current.meters < 0.0) return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_NO_RECORDS)
            if (i > 0) {
                val previous = sorted[i - 1]
                // Two zero-length samples at the same instant count as overlapping duplicates,
                // while a zero-length sample at the end instant of its predecessor does not.
                if (previous.end.isAfter(current.start) || previous.start == previous.end && current.start == current.end && previous.start == current.start) {
                    return ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_OVERLAPPING)
                }
            }
        }
        // The sum of finite values can still overflow to infinity, which the check below turns
        // into NONE.
        val total = sorted.sumOf { it.meters }
        return if (total.isFinite() && total >= 0.0) {
            ExerciseDistanceResult(normalizeZero(total), ExerciseDistanceOrigin.MEASUREMENT_SUM, sorted.size, "")
        } else {
            ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_NO_RECORDS)
        }
    }

    /**
     * Values within 1e-9 of a whole number and below 1e15 in magnitude print as integers, so
     * 42.0000000001 gives "42". Others use BigDecimal's plain form without an exponent, so 12.50
     * gives "12.5".
     */
    fun formatMeters(meters: Double): String {
        val value = normalizeZero(meters)
        val rounded = Math.rint(value)
        return if (kotlin.math.abs(value - rounded) < 1e-9 && kotlin.math.abs(rounded) < 1e15) {
            rounded.toLong().toString()
        } else {
            BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        }
    }

    /**
     * -0.0 == 0.0 is true, so negative zero becomes positive zero and cannot print as "-0"; every
     * other value is returned unchanged.
     */
    fun normalizeZero(value: Double): Double = if (value == 0.0) 0.0 else value

    /**
     * A fallback request with its package and end already checked non-null and its tolerance
     * window precomputed.
     */
    private data class FallbackReq(
        val input: ExerciseDistanceInput,
        val pkg: String,
        val origEnd: Instant,
        val wStart: Instant,
        val wEnd: Instant
    )

    /**
     * The local arm admits pending, non-deleted items and treats a missing entity as not hidden.
     * The synced arm requires that no pending collector_item exists for the id, so no id can pass
     * both arms.
     */
    private fun admitted(local: Boolean) = if (local) {
        "i.status<>'synced' AND i.deleted=0 AND ${EntryVisibility.hidden("m.id", "coalesce(e.hidden,0)")}=0"
    } else {
        "e.deleted=0 AND ${EntryVisibility.hidden("m.id", "e.hidden")}=0 AND NOT EXISTS(" +
            "SELECT 1 FROM collector_item x WHERE x.id=m.id AND x.status<>'synced')"
    }

    /**
     * Both joins pin the metric row to the current revision: generation=rev locally, and entity
     * rev=rev on the synced side.
     */
    private fun from(local: Boolean) = if (local) {
        "collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev LEFT JOIN entity e ON e.id=m.id"
    } else {
        "metric m JOIN entity e ON e.id=m.id AND e.rev=m.rev"
    }

    /** Reads the f64 bits column, else the decimal text; null unless the value is finite and non-negative. */
    private fun readFiniteValue(c: Cursor, f64Col: Int, decCol: Int): Double? {
        // The f64 column wins whenever it is non-null; decimal text is used only without it, and
        // text that does not parse yields null.
        val value = when {
            !c.isNull(f64Col) -> Double.fromBits(c.getLong(f64Col))
            !c.isNull(decCol) -> c.getString(decCol).toDoubleOrNull()
            else -> null
        }
        return value?.takeIf { it.isFinite() && it >= 0.0 }
    }

    /** Batched form of [evaluate]: fallback requests share one competitor query and one source
     *  lookup, then window queries run per package in chunks. */
    fun resolveBatch(
        s: NativeStore,
        context: JSONObject,
        inputs: List<ExerciseDistanceInput>
    ): Map<String, ExerciseDistanceResult> {
        val result = HashMap<String, ExerciseDistanceResult>(inputs.size)
        if (inputs.isEmpty()) return result
        val needQuery = ArrayList<FallbackReq>()
        // Author and valid-record inputs go through evaluate with empty lists, while ineligible
        // inputs get NONE directly by repeating evaluate's eligibility checks; only the rest need
        // queries.
        for (input in inputs) {
            if (!input.authorExerciseSet && input.recordMeters?.takeIf { it.isFinite() && it >= 0.0 } == null) {
                val end = input.origEnd
                val pkg = input.pkg
                if (input.isHealthConnect && !pkg.isNullOrEmpty() && end != null && end.isAfter(input.origStart)) {
                    val wStart = input.origStart.minusSeconds(TOLERANCE_SECONDS)
                    val wEnd = end.plusSeconds(TOLERANCE_SECONDS)
                    needQuery.add(FallbackReq(input, pkg, end, wStart, wEnd))
                } else {
                    result[input.repKey] = ExerciseDistanceResult(null, ExerciseDistanceOrigin.NONE, 0, REASON_NO_RECORDS)
                }
                continue
            }
            result[input.repKey] = evaluate(input, emptyList(), false, emptyList())
        }
        if (needQuery.isEmpty()) return result
        // source.package is read as a blob, so each distinct package is bound as UTF-8 bytes.
        val pkgList = needQuery.map { it.pkg }.distinct()
        val pkgSet = pkgList.toHashSet()
        val pkgPlaceholders = pkgList.joinToString(",") { "?" }
        val pkgArgs = pkgList.map { it.toByteArray(Charsets.UTF_8) }.toTypedArray()
        // Competitors are read once over the union of every window, from the earliest start to the
        // latest end.
        val minWStart = needQuery.minOf { it.wStart }
        val maxWEnd = needQuery.maxOf { it.wEnd }
        // One competitor query spanning every request's window.
        val competitors = queryCompetingWorkouts(s, context, pkgSet, minWStart, maxWEnd)
        // Health Connect source ids per package, limited to sources enabled in the context.
        val sidsByPkg = HashMap<String, MutableList<Long>>()
        s.query(
            "SELECT sid,origin,package,device FROM source WHERE origin='HEALTH_CONNECT' AND package IN ($pkgPlaceholders)",
            *pkgArgs
        ).use { c ->
            while (c.moveToNext()) {
                val sid = c.getLong(0)
                val origin = c.getString(1)
                val sourcePkg = if (c.isNull(2)) null else String(c.getBlob(2), Charsets.UTF_8)
                // A 16-byte device blob is formatted with uuid, other lengths are decoded as
                // UTF-8, and null becomes an empty string before the enabled check.
                val device = if (c.isNull(3)) "" else c.getBlob(3).let { b ->
                    if (b.size == 16) uuid(b) else String(b, Charsets.UTF_8)
                }
                // Sources disabled in the context are dropped, so their measurements never enter
                // either window query.
                if (sourcePkg != null && LocalDayReader.sourceEnabled(context, origin, sourcePkg, device)) {
                    sidsByPkg.getOrPut(sourcePkg) { mutableListOf() }.add(sid)
                }
            }
        }
        val groups = LinkedHashMap<String, MutableList<FallbackReq>>()
        for (req in needQuery) groups.getOrPut(req.pkg) { mutableListOf() }.add(req)
        for ((pkg, pkgReqs) in groups) {
            val sids = sidsByPkg[pkg] ?: emptyList()
            // Without enabled sources, evaluate still runs with the competitors, so a competing
            // workout can still outrank the no-records reason.
            if (sids.isEmpty()) {
                for (r in pkgReqs) result[r.input.repKey] = evaluate(r.input, competitors, false, emptyList())
                continue
            }
            // Source ids are Longs, so they are inlined as SQL literals rather than bound.
            val sidSql = sids.joinToString(",")
            // Chunked so the VALUES table keeps the number of bound variables small.
            for (chunk in pkgReqs.chunked(CHUNK_SIZE)) {
                val outRows = queryOutOfWindow(s, sidSql, chunk)
                val insideRows = queryInsideWindow(s, sidSql, chunk)
                for (r in chunk) {
                    result[r.input.repKey] = evaluate(
                        r.input,
                        competitors,
                        r.input.repKey in outRows,
                        insideRows[r.input.repKey] ?: emptyList()
                    )
                }
            }
        }
        return result
    }

    private fun queryCompetingWorkouts(
        s: NativeStore,
        context: JSONObject,
        pkgSet: Set<String>,
        minWStart: Instant,
        maxWEnd: Instant
    ): List<CompetingWorkout> {
        // Only the "exercise" kind is read; the end passed is one nanosecond after maxWEnd.
        val groups = HealthGroupReader(s).read(minWStart, maxWEnd.plusNanos(1), context, "exercise")
        val out = ArrayList<CompetingWorkout>()
        for (g in groups) {
            if (g.hidden || g.deleted) continue
            for (m in g.members) {
                // Only accepted, non-deleted Health Connect members from a requested package can
                // compete, and members of hidden or deleted groups are skipped.
                if (m.origin != "HEALTH_CONNECT" || m.deleted || !m.accepted) continue
                val pkg = m.pkg
                if (pkg == null || pkg !in pkgSet) continue
                // A missing end, or one before the start, collapses the member to a zero-length
                // workout, which evaluate then tests as a single instant.
                val mEnd = m.end?.let { if (it.isBefore(m.start)) null else it } ?: m.start
                out.add(CompetingWorkout(m.key, pkg, m.start, mEnd))
            }
        }
        return out
    }

    /** Keys of the chunk's requests that have a DISTANCE record overlapping the original span
     *  but reaching outside the tolerance window. */
    private fun queryOutOfWindow(s: NativeStore, sidSql: String, chunk: List<FallbackReq>): Set<String> {
        // A record matches when it overlaps the original span strictly on (seconds, nanos) pairs
        // and starts before the window start or ends after the window end. The start_s and end_s
        // seconds tests are a looser prefilter, and a null end_s makes the record a point.
        fun existsArm(local: Boolean) =
            "EXISTS(SELECT 1 FROM ${from(local)} WHERE m.code=? AND m.point_count=1 AND " +
                "m.source IN ($sidSql) AND m.start_s<=req.oes AND coalesce(m.end_s,m.start_s)>=req.os AND " +
                "(m.end_s IS NULL OR (m.end_s,m.end_n)>=(m.start_s,m.start_n)) AND $FINITE_NON_NEGATIVE_SQL AND " +
                "(m.start_s,m.start_n)<(req.oes,req.oen) AND " +
                "(coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n))>(req.os,req.on_) AND " +
                "((m.start_s,m.start_n)<(req.ws,req.wn) OR " +
                "(coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n))>(req.wes,req.wen)) AND " +
                "${admitted(local)})"

        // Each request row binds an index and then seconds and nanos for the original start, the
        // original end, the window start and the window end.
        val values = chunk.joinToString(",") { "(?,?,?,?,?,?,?,?,?)" }
        val sql = "WITH req(idx,os,on_,oes,oen,ws,wn,wes,wen) AS (VALUES $values) " +
            "SELECT req.idx FROM req WHERE ${existsArm(false)} OR ${existsArm(true)}"
        val binds = ArrayList<Any>()
        for ((i, r) in chunk.withIndex()) {
            // idx is the position in the chunk, used to map each returned row back to its repKey.
            binds.add(i)
            binds.add(r.input.origStart.epochSecond); binds.add(r.input.origStart.nano)
            binds.add(r.origEnd.epochSecond); binds.add(r.origEnd.nano)
            binds.add(r.wStart.epochSecond); binds.add(r.wStart.nano)
            binds.add(r.wEnd.epochSecond); binds.add(r.wEnd.nano)
        }
        // The VALUES binds come first in the SQL text, followed by one DISTANCE_CODE for each
        // EXISTS arm.
        binds.add(DISTANCE_CODE); binds.add(DISTANCE_CODE)
        val out = HashSet<String>()
        s.query(sql, *binds.toTypedArray()).use { c ->
            while (c.moveToNext()) out.add(chunk[c.getInt(0)].input.repKey)
        }
        return out
    }

    /** Records lying inside each request's window, read for the whole chunk at once. When the
     *  shared read reaches its row cap, requests not already over the limit are re-read alone. */
    private fun queryInsideWindow(s: NativeStore, sidSql: String, chunk: List<FallbackReq>): Map<String, List<DistanceSample>> {
        val out = HashMap<String, MutableList<DistanceSample>>(chunk.size)
        // Every key starts with an empty list so requests with no rows are still present in the
        // map.
        for (r in chunk) out[r.input.repKey] = mutableListOf()
        if (chunk.size == 1) {
            val o = chunk[0]
            out[o.input.repKey] = queryInsideSingle(s, sidSql, o.wStart, o.wEnd)
        } else {
        // The span bounds act as a coarse prefilter, and the OR list keeps only rows inside at
        // least one request's own window.
        val spanStart = chunk.minOf { it.wStart }
        val spanEnd = chunk.maxOf { it.wEnd }
        val windowSql = chunk.joinToString(" OR ") {
            "((m.start_s,m.start_n)>=(?,?) AND (coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n))<=(?,?))"
        }

        fun arm(local: Boolean) =
            "SELECT m.start_s,m.start_n,coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n),m.f64_bits,m.decimal_value " +
                "FROM ${from(local)} WHERE m.code=? AND m.point_count=1 AND m.source IN ($sidSql) AND " +
                "(m.start_s,m.start_n)>=(?,?) AND (coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n))<=(?,?) AND " +
                "(m.end_s IS NULL OR (m.end_s,m.end_n)>=(m.start_s,m.start_n)) AND $FINITE_NON_NEGATIVE_SQL AND " +
                "($windowSql) AND ${admitted(local)}"

        val args = ArrayList<Any>()
        // The argument order follows the placeholders: code, span start, span end, then each
        // window.
        args.add(DISTANCE_CODE); args.add(spanStart.epochSecond); args.add(spanStart.nano)
        args.add(spanEnd.epochSecond); args.add(spanEnd.nano)
        for (r in chunk) {
            args.add(r.wStart.epochSecond); args.add(r.wStart.nano)
            args.add(r.wEnd.epochSecond); args.add(r.wEnd.nano)
        }
        var overflow = false
        // One row can fill several lists, so the cap applies to rows read. Example: a chunk of 2
        // stops after 4002 admitted rows.
        val cap = chunk.size * (QUANTITY_LIMIT + 1)
        val sql = arm(false) + " UNION ALL " + arm(true)
        s.query(sql, *(args + args).toTypedArray()).use { c ->
            var n = 0
            while (c.moveToNext()) {
                // Rows rejected by readFiniteValue skip the counter, so they never use up the cap.
                val v = readFiniteValue(c, 4, 5) ?: continue
                val mStart = Instant.ofEpochSecond(c.getLong(0), c.getInt(1).toLong())
                val mEnd = Instant.ofEpochSecond(c.getLong(2), c.getInt(3).toLong())
                if (mEnd.isBefore(mStart)) continue
                val sample = DistanceSample(mStart, mEnd, v)
                for (r in chunk) {
                    if (!mStart.isBefore(r.wStart) && !mEnd.isAfter(r.wEnd)) {
                        val list = out.getValue(r.input.repKey)
                        // Each list stops at 2001 entries, enough for evaluate to apply the limit.
                        if (list.size <= QUANTITY_LIMIT) list.add(sample)
                    }
                }
                if (++n >= cap) { overflow = true; break }
            }
        }
        // After an early stop, lists already over the limit are kept because evaluate rejects them
        // anyway; the others may be incomplete and are re-read one request at a time.
        if (overflow) {
            for (r in chunk) {
                val key = r.input.repKey
                if (out.getValue(key).size <= QUANTITY_LIMIT) out[key] = queryInsideSingle(s, sidSql, r.wStart, r.wEnd)
            }
        }
        }
        return out
    }

    /** Records lying inside [wStart, wEnd], read until one past the limit. */
    private fun queryInsideSingle(s: NativeStore, sidSql: String, wStart: Instant, wEnd: Instant): MutableList<DistanceSample> {
        fun arm(local: Boolean) =
            "SELECT m.start_s,m.start_n,coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n),m.f64_bits,m.decimal_value " +
                "FROM ${from(local)} WHERE m.code=? AND m.point_count=1 AND m.source IN ($sidSql) AND " +
                "(m.start_s,m.start_n)>=(?,?) AND (coalesce(m.end_s,m.start_s),coalesce(m.end_n,m.start_n))<=(?,?) AND " +
                "(m.end_s IS NULL OR (m.end_s,m.end_n)>=(m.start_s,m.start_n)) AND $FINITE_NON_NEGATIVE_SQL AND " +
                admitted(local)

        // The same five values are bound once for each arm.
        val spanArgs: List<Any> = listOf(DISTANCE_CODE, wStart.epochSecond, wStart.nano, wEnd.epochSecond, wEnd.nano)
        val out = ArrayList<DistanceSample>()
        // No ORDER BY: evaluate sorts its input.
        val sql = arm(false) + " UNION ALL " + arm(true)
        s.query(sql, *(spanArgs + spanArgs).toTypedArray()).use { c ->
            while (c.moveToNext()) {
                val v = readFiniteValue(c, 4, 5) ?: continue
                val mStart = Instant.ofEpochSecond(c.getLong(0), c.getInt(1).toLong())
                val mEnd = Instant.ofEpochSecond(c.getLong(2), c.getInt(3).toLong())
                // Rows whose end comes before their start are dropped here as well as in SQL.
                if (mEnd.isBefore(mStart)) continue
                out.add(DistanceSample(mStart, mEnd, v))
                if (out.size > QUANTITY_LIMIT) break // one past the limit is enough for evaluate to reject
            }
        }
        return out
    }
}
