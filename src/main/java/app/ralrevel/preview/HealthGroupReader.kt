/*
 * Builds grouped health entries (sleep, exercise, meal) from the core store inside one read
 * snapshot. A caller's query first collects seed rows by keyset-paged SQL, each row decoded into a
 * CoreMember from fixed column positions. For sleep and exercise, when similar grouping is on, the
 * seed set is widened by repeated range queries until the similar component stops growing.
 * HealthGrouping then partitions all loaded rows, and only partitions that hold a seed are turned
 * into a CoreGroup. Effective time, title, visibility and nutrition come from the newest author or
 * legacy override, or else from the first accepted member.
 */
package app.ralrevel.preview

import android.database.Cursor
import app.ralrevel.preview.calc.MealDetails
import java.time.Instant
import java.util.Comparator
import org.json.JSONObject

/** Reads health entries from the core and groups them. */
internal class HealthGroupReader(private val store: NativeStore) {
    private val summaryLimit: Int get() = 100_000

    /**
     * Overlap test used by all three subqueries: the start is before until, and the end, or the
     * start when there is no end, is at or after from. The four time values are repeated three
     * times because each subquery binds its own copy, after the kind placeholders.
     */
    fun read(from: Instant, until: Instant, context: JSONObject, only: String? = null): List<CoreGroup> = store.readSnapshot {
        val kinds = only?.let { listOf(it) } ?: listOf("sleep", "exercise", "meal")
        val timeArgs = listOf(until.epochSecond, until.nano, from.epochSecond, from.nano)
        val args = kinds + timeArgs + timeArgs + timeArgs
        val seeds = linkedMapOf<String, CoreMember>()
        page(
            "$KIND IN (${kinds.joinToString(",") { "?" }}) AND x.id IN (" +
                "SELECT x.id FROM live_core_event x WHERE (x.start_s,x.start_n)<(?,?) AND (coalesce(x.end_s,x.start_s),coalesce(x.end_n,x.start_n))>=(?,?)\n" +
                "            UNION SELECT a.target FROM authors a WHERE a.time_set=1 AND (a.start_s,a.start_n)<(?,?) AND (coalesce(a.end_s,a.start_s),coalesce(a.end_n,a.start_n))>=(?,?)\n" +
                "            UNION SELECT o.target FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.time_set=1 AND o.historical_only=0 AND e.deleted=0 AND e.hidden=0 AND (o.start_s,o.start_n)<(?,?) AND (coalesce(o.end_s,o.start_s),coalesce(o.end_n,o.start_n))>=(?,?))",
            args, context, seeds,
        )
        groups(seeds, context)
    }

    /** Returns the group that contains the entry with the given id. */
    fun groupOf(target: ByteArray, context: JSONObject): CoreGroup? = store.readSnapshot {
        val seeds = linkedMapOf<String, CoreMember>()
        // Seeds only the target row, so a group reached this way may still gain similar neighbours
        // from close before the search.
        page("x.id=?", listOf(target), context, seeds)
        groups(seeds, context).firstOrNull { group -> group.members.any { it.id.contentEquals(target) } }
    }

    /**
     * Keyset paging: each batch asks for ids above the last id read, ordered by id. Paging stops
     * once a batch returns fewer than BATCH rows. putIfAbsent keeps the first row seen for a key.
     * The budget fails only when the map grows past limit, so limit plus one entries throws.
     */
    private fun page(where: String, args: List<Any>, context: JSONObject, into: MutableMap<String, CoreMember>, limit: Int = summaryLimit) {
        var after = ByteArray(0)
        do {
            var count = 0
            store.query(
                "$projection WHERE $LIVE AND $where AND x.id>? ORDER BY x.id LIMIT $BATCH",
                *(args + after).toTypedArray(),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    member(cursor, context).also { after = it.id; into.putIfAbsent(it.key, it); count++; if (into.size > limit) error("grouping_budget") }
                }
            }
        } while (count >= BATCH)
    }

    private fun member(c: Cursor, context: JSONObject): CoreMember {
        // Column 9 is the full source_package length while column 8 is cut to BUDGET characters,
        // so an over-long value is rejected instead of being silently truncated.
        if (c.getInt(9) > BUDGET) error("summary_input_budget")
        val kind = c.getString(2)
        val origin = c.text(7)
        val source = c.text(8)
        val device = c.text(10)
        // Arguments follow the projection's column order; at(i) consumes columns i and i+1
        // (seconds, nanos), which is why indices skip by two after each instant.
        return CoreMember(c.getBlob(0), c.getLong(1), kind, c.at(3)!!, c.at(5), origin, source, device, if (c.isNull(15)) null else c.getInt(15),
            c.getInt(11) != 0, c.getInt(12) != 0, c.at(13), c.blob(16), if (c.isNull(17)) null else c.getLong(17), c.at(18), c.getInt(20) != 0,
            c.at(21), c.at(23), if (c.isNull(25)) null else c.getInt(25) != 0, c.getInt(26) != 0, c.getInt(27) != 0, c.getInt(28) != 0, c.real(29), c.real(52),
            c.getInt(30) != 0, MealDetails(c.real(31), c.real(32), c.real(33), c.real(34)), c.getInt(35) != 0,
            c.blob(36), c.at(37), c.at(39), c.at(41), c.blob(43), c.at(44), c.real(46), c.real(53),
            if (kind == "meal") MealDetails(c.real(47), c.real(48), c.real(49), c.real(50)) else null, if (c.isNull(51)) null else c.getString(51),
            LocalDayReader.sourceEnabled(context, origin.orEmpty(), source, device.orEmpty()))
    }

    /**
     * Groups are built from seeds plus any neighbours close loaded, but mapNotNull drops
     * partitions with no seed, and effective drops those with no accepted member.
     */
    private fun groups(seeds: Map<String, CoreMember>, context: JSONObject): List<CoreGroup> {
        val members = seeds.toMutableMap()
        val similar = context.optBoolean("groupSimilar", true)
        // Only seed rows that pass HealthGrouping.candidate start an expansion; meals are never
        // expanded.
        if (similar) listOf("sleep", "exercise").forEach { kind -> close(kind, seeds.values.filter { it.kind == kind && HealthGrouping.candidate(it.original()) }, members, context) }
        val all = members.values.map { it.original() }
        return HealthGrouping.groups(all, similar).mapNotNull { member ->
            val rows = member.map { members.getValue(it.id) }
            if (rows.any { it.key in seeds }) effective(rows) else null
        }
    }

    /**
     * Fixed-point expansion of one kind. Each pass loads rows whose start and end fall in the
     * current windows, finds the similar component reachable from the seeds, and widens the
     * windows to cover that component. It stops when the windows no longer grow or no component is
     * found, and fails after 65 passes.
     */
    private fun close(kind: String, seeds: List<CoreMember>, all: MutableMap<String, CoreMember>, context: JSONObject) {
        if (seeds.isEmpty()) return
        val tolerance = HealthGrouping.tolerance(kind)
        val seedKeys = seeds.map { it.key }.toSet()
        var range = closeRange(tolerance, seeds)
        repeat(65) {
            val loaded = linkedMapOf<String, CoreMember>()
            // Binds the kind, the origin bytes, then the four instants as second and nano pairs,
            // in the order closeRange returns them.
            val args = listOf(kind, healthConnectBytes) + range.flatMap { listOf(it.epochSecond, it.nano) }
            page(
                "$KIND=? AND x.origin=? AND x.source_package IS NOT NULL AND x.end_s IS NOT NULL AND (x.start_s,x.start_n)>=(?,?) AND (x.start_s,x.start_n)<=(?,?) AND (x.end_s,x.end_n)>=(?,?) AND (x.end_s,x.end_n)<=(?,?)",
                args, context, loaded, 4_096,
            )
            loaded.forEach { all.putIfAbsent(it.key, it.value) }
            val component = similarComponent(loaded.values.map { it.original() }, seedKeys).map { loaded.getValue(it.id) }
            if (component.isEmpty()) return
            val expanded = closeRange(tolerance, component)
            // Example: windows [9:50,10:40] for start and [10:50,11:40] for end. If the component
            // needs start down to 9:45, the test fails and the start window becomes [9:45,10:40]
            // for the next pass.
            if (expanded[0] >= range[0] && expanded[1] <= range[1] && expanded[2] >= range[2] && expanded[3] <= range[3]) return
            range = listOf(minOf(expanded[0], range[0]), maxOf(expanded[1], range[1]), minOf(expanded[2], range[2]), maxOf(expanded[3], range[3]))
        }
        error("grouping_budget")
    }

    /**
     * Returns [min start − t, max start + t, min end − t, max end + t], with t in nanoseconds
     * because shift uses plusNanos. Every member must have an end, or the !! throws.
     */
    private fun closeRange(tolerance: Long, list: List<CoreMember>) = listOf(list.minOf { it.start }.shift(-tolerance), list.maxOf { it.start }.shift(tolerance), list.minOf { it.end!! }.shift(-tolerance), list.maxOf { it.end!! }.shift(tolerance))

    /** Union-find over similar candidates; returns every candidate whose component contains a seed. */
    private fun similarComponent(all: List<HealthGrouping.Original>, seeds: Set<String>): List<HealthGrouping.Original> {
        // Non-candidates are dropped before union, so a seed that is not a candidate contributes
        // no root.
        val facts = all.filter { HealthGrouping.candidate(it) }
        val parent = IntArray(facts.size) { it }
        fun root(index: Int): Int {
            var i = index
            while (parent[i] != i) {
                // Path halving: each visited node is pointed at its grandparent, shortening later
                // root lookups.
                parent[i] = parent[parent[i]]
                i = parent[i]
            }
            return i
        }
        // Every pair is compared once, so cost grows with the square of the loaded rows, which
        // close caps at 4,096.
        for (i in facts.indices) for (j in i + 1 until facts.size) if (HealthGrouping.similar(facts[i], facts[j])) parent[root(i)] = root(j)
        val roots = facts.indices.filter { facts[it].id in seeds }.map(::root).toSet()
        return facts.indices.filter { root(it) in roots }.map { facts[it] }
    }

    companion object {
        private const val BATCH = 32
        private const val BUDGET = 4_096
        private const val ENTITY = "LEFT JOIN source_pending sp ON sp.id=x.id AND sp.status<>'synced' LEFT JOIN entity ee ON ee.id=x.id"
        private const val KIND = "coalesce(sp.kind,ee.kind)"
        private const val DELETED = "coalesce(sp.deleted,ee.deleted)"
        private const val HIDDEN = "coalesce(ee.hidden,0)"
        /**
         * A row is live only when its revision equals the pending generation if one exists, else
         * the entity revision.
         */
        private const val LIVE = "coalesce(sp.generation,ee.rev)=x.rev"
        private val healthConnectBytes = "HEALTH_CONNECT".toByteArray()
        /**
         * Committed authors count only when their entity is not deleted and no pending author
         * exists for the same id. Pending desired authors replace them when the generation
         * matches, except visibility-only changes. The trailing 0 or 1 marks which branch a row
         * came from.
         */
        private val authors = "authors AS (\n            SELECT a.id,a.rev,a.target,a.title_source,a.text_source,a.time_set,a.start_s,a.start_n,a.end_s,a.end_n,a.exercise_set,a.meters,a.energy,a.meal_set,a.calories,a.protein,a.fat,a.carbs,a.visibility,a.changed_s,a.changed_n,0 pending\n" +
            "            FROM core_author a CROSS JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE e.deleted=0 AND NOT EXISTS(SELECT 1 FROM author_pending p WHERE p.id=a.id)\n" +
            "            UNION ALL SELECT a.id,a.rev,a.target,a.title_source,a.text_source,a.time_set,a.start_s,a.start_n,a.end_s,a.end_n,a.exercise_set,a.meters,a.energy,a.meal_set,a.calories,a.protein,a.fat,a.carbs,a.visibility,a.changed_s,a.changed_n,1 pending\n" +
            "            FROM desired_author a JOIN author_pending p ON p.id=a.id AND p.generation=a.rev WHERE p.kind<>'visibility')"
        /**
         * Column layout read by member: 0–15 the event, 16–35 the newest author, 36–42 the newest
         * timed override, 43–45 the newest titled override, 46–50 manual and meal nutrition, 51
         * pending status, 52–53 meters. Each joined author or override is the one with the latest
         * changed time, then the highest id.
         */
        private val projection = "WITH $authors SELECT x.id,x.rev,$KIND,x.start_s,x.start_n,x.end_s,x.end_n,x.origin,substr(x.source_package,1,$BUDGET),length(x.source_package),x.source_device,$DELETED,\n            ${EntryVisibility.hidden("x.id", HIDDEN)},x.modified_s,x.modified_n,t.exercise_type,\n            a.id,a.rev,a.changed_s,a.changed_n,coalesce(a.time_set,0),a.start_s,a.start_n,a.end_s,a.end_n,a.visibility,coalesce(a.title_source,1),coalesce(a.text_source,1),coalesce(a.exercise_set,0),a.energy,coalesce(a.meal_set,0),a.calories,a.protein,a.fat,a.carbs,coalesce(a.pending,0),\n            o.id,o.changed_s,o.changed_n,o.start_s,o.start_n,o.end_s,o.end_n,ot.id,ot.changed_s,ot.changed_n,m.calories,n.calories,n.protein,n.fat,n.carbs,\n            (SELECT p.status FROM author_pending p WHERE p.target=x.id AND p.kind<>'visibility'),a.meters,m.meters\n" +
            "            FROM live_core_event x $ENTITY LEFT JOIN live_exercise_event t ON t.id=x.id AND t.rev=x.rev\n" +
            "            LEFT JOIN authors a ON a.id=(SELECT a2.id FROM authors a2 WHERE a2.target=x.id ORDER BY a2.changed_s DESC,a2.changed_n DESC,a2.id DESC LIMIT 1)\n" +
            "            LEFT JOIN entry_override o ON (o.id,o.rev)=(SELECT o2.id,o2.rev FROM entry_override o2 JOIN entity e2 ON e2.id=o2.id AND e2.rev=o2.rev WHERE o2.target=x.id AND o2.time_set=1 AND o2.historical_only=0 AND e2.deleted=0 AND e2.hidden=0 ORDER BY o2.changed_s DESC,o2.changed_n DESC,o2.id DESC LIMIT 1)\n" +
            "            LEFT JOIN entry_override ot ON (ot.id,ot.rev)=(SELECT o3.id,o3.rev FROM entry_override o3 JOIN entity e3 ON e3.id=o3.id AND e3.rev=o3.rev WHERE o3.target=x.id AND o3.title IS NOT NULL AND o3.historical_only=0 AND e3.deleted=0 AND e3.hidden=0 ORDER BY o3.changed_s DESC,o3.changed_n DESC,o3.id DESC LIMIT 1)\n" +
            "            LEFT JOIN live_exercise_manual m ON m.id=x.id AND m.rev=x.rev LEFT JOIN live_meal_nutrition n ON n.id=x.id AND n.rev=x.rev"

        /**
         * Reverses a double stored as its raw 64-bit pattern in an integer column.
         */
        private fun Cursor.real(i: Int) = if (isNull(i)) null else java.lang.Double.longBitsToDouble(getLong(i))
        private fun Cursor.text(i: Int) = if (isNull(i)) null else String(getBlob(i), Charsets.UTF_8)
        private fun Cursor.blob(i: Int) = if (isNull(i)) null else getBlob(i)
        private fun Cursor.at(i: Int) = if (isNull(i)) null else Instant.ofEpochSecond(getLong(i), getInt(i + 1).toLong())
        private fun Instant.shift(nanos: Long): Instant = plusNanos(nanos)

        fun effective(members: List<CoreMember>): CoreGroup? {
            // Without an accepted member no group is produced, even if other members exist.
            val leader = members.firstOrNull { it.accepted } ?: return null
            val author = members.latest({ it.author }) { it.authorChanged }
            // Legacy override time and title are consulted only when no member carries an author.
            val legacyTime = if (author == null) members.latest({ it.legacyTime }) { it.legacyTimeChanged } else null
            val legacyTitle = if (author == null) members.latest({ it.legacyTitle }) { it.legacyTitleChanged } else null
            val start: Instant; val end: Instant?; val timed: Boolean
            if (author?.authorTime == true) { start = author.authorStart!!; end = author.authorEnd; timed = true }
            else if (legacyTime != null) { start = legacyTime.legacyStart!!; end = legacyTime.legacyEnd; timed = true }
            else { start = leader.start; end = leader.end; timed = false }
            return CoreGroup(
                members, leader, author, start, end, author?.authorHidden ?: members.any { it.entityHidden }, leader.deleted,
                legacyTitle?.legacyTitle,
                timed,
                if (author?.exerciseSet == true) author.authorEnergy else leader.sourceEnergy,
                if (author?.exerciseSet == true) author.authorMeters else leader.sourceMeters,
                if (leader.kind == "meal") (if (author?.mealSet == true) author.authorMeal else leader.sourceMeal) else null,
            )
        }

        private fun List<CoreMember>.latest(selector: (CoreMember) -> ByteArray?, changed: (CoreMember) -> Instant?): CoreMember? {
            // Arguments are compared b before a, so order is newest first and null change times
            // sort last. Example: changes at 10:00, 11:00 and null select 11:00; a null time wins
            // only if every candidate's time is null. Equal times fall back to the selected id
            // compared in descending order.
            val nulls = nullsFirst(naturalOrder<Instant>())
            return filter { selector(it) != null }.sortedWith(Comparator { a, b ->
                nulls.compare(changed(b), changed(a)).takeIf { it != 0 } ?: uuid(selector(b)!!).compareTo(uuid(selector(a)!!))
            }).firstOrNull()
        }
    }
}
