/*
 * Checks newly reduced usage aggregates against sessions already recorded through usage_alias
 * rows, and decides which of those sessions can be rewritten and which must wait as a pending
 * correction. Each aggregate's anchors resolve to owning session ids. An owner is marked with a
 * reason if its day, zone or rule changed, if its aliases point at keys missing from this batch,
 * if it is split or merged, or if it is overlapped by an unowned aggregate. Marked sessions become
 * pending_correction rows. Unmarked sessions that no aggregate owns are emptied and closed. Only
 * aggregates clear of every mark are returned.
 */
package app.ralrevel.preview

import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

class UsageReconciliation(private val data: CollectorStore) {
    private val s get() = data.s

    fun apply(aggregates: List<UsageAggregate>, signals: List<UsageSignal>): List<UsageAggregate> {
        // Used to test each old session's aliases for completeness.
        val keys = signals.mapTo(hashSetOf(), UsageSignal::key)
        // The candidates come from the stored usage_signal table, not from the signals argument.
        val oldSessions = s.query("SELECT DISTINCT a.id FROM usage_signal u CROSS JOIN usage_alias a INDEXED BY index_usage_alias_source_key ON a.source_key=u.`key`")
            .use { c -> buildSet { while (c.moveToNext()) add(uuid(c.getBlob(0))) } }
        val owners = aggregates.map(::owners)
        val keepShadow = linkedMapOf<String, String>()
        val old = linkedMapOf<String, JSONObject>()
        for (s in oldSessions) {
            old[s] = data.sessionBody(uuid(s))
        }
        aggregates.forEachIndexed { i, aggregate ->
            owners[i].forEach { owner ->
                val body = old[owner]
                // An owner whose stored day, zone or rule differs from the aggregate cannot be
                // rewritten under the new rule.
                if (body != null &&
                    (body.getString("day") != aggregate.day.day || body.getString("zone") != aggregate.day.zone || body.getInt("rule") != aggregate.day.rule)
                ) keepShadow[owner] = "accounting_rule_changed_for_existing_session"
            }
        }
        // A session is incomplete if any of its alias source keys is absent from this batch.
        for (id in oldSessions) {
            var complete = true
            s.query("SELECT source_key FROM usage_alias WHERE id=?", uuid(id)).use { c ->
                while (c.moveToNext()) if (!keys.contains(c.getString(0))) complete = false
            }
            if (!complete) keepShadow[id] = "session_raw_region_incomplete"
        }
        val counts = owners.flatten().groupingBy { it }.eachCount()
        // An owner listed by two aggregates, for example, has been split after it was published.
        counts.forEach { (owner, count) -> if (count > 1) keepShadow[owner] = "late_split_of_published_session" }
        // An aggregate with owners {A, B} marks both A and B as merged.
        owners.filter { it.size > 1 }.flatten().forEach { keepShadow[it] = "late_merge_of_published_sessions" }
        val owned = owners.flatten().toSet()
        val replaced = oldSessions - owned
        val replacedAggregates = mutableSetOf<Int>()
        replaced.forEach { id ->
            val body = old.getValue(id)
            // The test treats ranges as half-open, so an aggregate from 5 to 10 does not overlap a
            // session from 10 to 12.
            aggregates.forEachIndexed { i, aggregate ->
                if (owners[i].isEmpty() && aggregate.day.day == body.getString("day") &&
                    aggregate.start < endpointNanos(body, "end") && aggregate.end > endpointNanos(body, "start")
                ) {
                    keepShadow[id] = "late_replacement_of_session"
                    replacedAggregates += i
                }
            }
        }
        // Sessions are written in batches of 32 per transaction.
        for (chunk in oldSessions.chunked(32)) s.transaction {
            chunk.forEach { id ->
                val body = old.getValue(id)
                val shadow = keepShadow[id]
                if (shadow != null) {
                    // On a key conflict only the reason is updated, so the earlier time bounds are
                    // kept; each bound is 0 when signals is empty.
                    s.exec(
                        "INSERT INTO pending_correction VALUES(?,?,?,?,?) ON CONFLICT(`key`) DO UPDATE SET reason=excluded.reason",
                        "reduction:$id", uuid(id), signals.firstOrNull()?.at ?: 0L, signals.lastOrNull()?.at ?: 0L, shadow
                    )
                } else {
                    if (id in replaced) {
                        body.remove("localVersion")
                        body.put("activeMs", "0")
                        body.put("remainderNanos", 0)
                        body.put("apps", JSONArray())
                        body.put("closed", true)
                        data.session(uuid(id), body)
                    }
                    // A session that is no longer marked loses any correction left from an earlier
                    // run.
                    s.exec("DELETE FROM pending_correction WHERE `key`=?", "reduction:$id")
                }
            }
        }
        return aggregates.filterIndexed { i, aggregate ->
            i !in replacedAggregates && owners[i].none(keepShadow::containsKey)
        }
    }

    /**
     * Each anchor maps to its first alias id; anchors with no alias are skipped, and the set
     * removes duplicates.
     */
    private fun owners(aggregate: UsageAggregate) = aggregate.anchors.mapNotNull { anchor ->
        s.query("SELECT id FROM usage_alias WHERE anchor=?", anchor).use { c -> if (c.moveToFirst()) uuid(c.getBlob(0)) else null }
    }.toSet()

    private fun endpointNanos(body: JSONObject, name: String): Long {
        val end = body.getJSONObject(name)
        // For example, s="2" and n=5 give 2000000005; the exact methods throw ArithmeticException
        // on overflow.
        return Math.addExact(Math.multiplyExact(end.getString("s").toLong(), 1_000_000_000L), end.getLong("n"))
    }
}
