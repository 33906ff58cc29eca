/*
 * Builds a time-ordered list of accounting rules, then splits a millisecond time window into
 * per-day usage intervals. rules reads, inside one read snapshot, a baseline row plus the stored
 * and pending rule history. days walks each rule's active span one local date at a time. Each day
 * takes its bounds from a pinned boundary row when that row carries the same rule version, and
 * otherwise from the rule's zone and rollover hour. Instants are handled as epoch nanoseconds with
 * exact arithmetic, so out-of-range values throw ArithmeticException instead of wrapping.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class SettingsRules(private val store: NativeStore) {
    fun rules(zone: String, hour: Int, version: Int) = store.readSnapshot {
        // The baseline columns map to version, zone and rollover hour. A missing row yields null,
        // so the arguments serve as the fallback base rule.
        val rule = store.query("SELECT zone,rollover,rule FROM settings_rule_baseline WHERE singleton=1")
            .use {
                if (it.moveToFirst()) {
                    AccountingRule(it.getInt(2), it.getString(0), it.getInt(1), null)
                } else {
                    null
                }
            }
        val result = mutableListOf(rule ?: AccountingRule(version, zone, hour, null))
        // Refuse to load the rule history when it exceeds the row or size budget.
        store.query(
            """SELECT count(*),coalesce(sum(length(zone)+64),0) FROM (SELECT rule,zone,rollover,effective_s,effective_n FROM (
          SELECT rule,zone,rollover,effective_s,effective_n FROM journal_settings WHERE id=?
          UNION SELECT d.rule,d.zone,d.rollover,d.effective_s,d.effective_n FROM desired_journal_settings d JOIN personal_intent i ON i.id=d.id AND i.generation=d.rev WHERE d.id=? AND i.status<>'superseded'
        ) GROUP BY rule,zone,rollover,effective_s,effective_n ORDER BY effective_s,effective_n,rule LIMIT 1025)""",
            uuid(SettingsStore.ID), uuid(SettingsStore.ID),
        ).use { cursor ->
            check(cursor.moveToFirst())
            // LIMIT 1025 caps the inner count at one past the 1024-row budget, so overflow is
            // still detectable. Size is estimated as zone length plus 64 per row. Exceeding either
            // limit throws IllegalStateException.
            check(cursor.getLong(0) <= 1024 && cursor.getLong(1) <= 256 * 1024) { "accounting_rule_budget" }
        }
        store.query(
            """SELECT rule,zone,rollover,effective_s,effective_n FROM (
          SELECT rule,zone,rollover,effective_s,effective_n FROM journal_settings WHERE id=?
          UNION SELECT d.rule,d.zone,d.rollover,d.effective_s,d.effective_n FROM desired_journal_settings d JOIN personal_intent i ON i.id=d.id AND i.generation=d.rev WHERE d.id=? AND i.status<>'superseded'
        ) GROUP BY rule,zone,rollover,effective_s,effective_n ORDER BY effective_s,effective_n,rule LIMIT 1025""",
            uuid(SettingsStore.ID), uuid(SettingsStore.ID),
        ).use {
            while (it.moveToNext()) {
                // Rows lacking a zone or rollover hour are dropped rather than filled with
                // defaults.
                if (it.isNull(1) || it.isNull(2)) continue
                val candidate = AccountingRule(
                    it.getInt(0), String(it.getBlob(1)), it.getInt(2),
                    if (it.isNull(3)) null else Math.addExact(Math.multiplyExact(it.getLong(3), 1_000_000_000L), it.getLong(4)),
                )
                // An undated history rule replaces the base entry only when no baseline row was
                // found; dated rules are appended.
                if (candidate.effective == null) {
                    if (rule == null) result[0] = candidate
                } else {
                    result.add(candidate)
                }
            }
        }
        // Duplicates are removed, and undated rules sort first through Long.MIN_VALUE.
        result.distinct().sortedBy { it.effective ?: Long.MIN_VALUE }
    }

    fun days(start: Long, end: Long, zone: String, hour: Int, version: Int) = store.readSnapshot {
        val items = rules(zone, hour, version)
        val output = mutableListOf<UsageDay>()
        // Millisecond inputs become nanoseconds to match rule and boundary values.
        val startNs = Math.multiplyExact(start, 1_000_000)
        val endNs = Math.multiplyExact(end, 1_000_000)
        items.forEachIndexed { index, rule ->
            val lower = rule.effective ?: Long.MIN_VALUE
            val upper = items.getOrNull(index + 1)?.effective ?: Long.MAX_VALUE
            val clippedStart = maxOf(startNs, lower)
            val clippedEnd = minOf(endNs, upper)
            if (clippedStart >= clippedEnd) return@forEachIndexed
            val ruleZone = ZoneId.of(rule.zone)
            // The walk starts a day early and ends a day late because a day runs from rollover
            // hour to rollover hour. With hour 4, an instant at 02:00 local time belongs to the
            // previous date.
            var day = Instant.ofEpochSecond(Math.floorDiv(clippedStart, 1_000_000_000), Math.floorMod(clippedStart, 1_000_000_000L))
                .atZone(ruleZone).toLocalDate().minusDays(1)
            val lastDay = Instant.ofEpochSecond(Math.floorDiv(clippedEnd, 1_000_000_000), Math.floorMod(clippedEnd, 1_000_000_000L))
                .atZone(ruleZone).toLocalDate().plusDays(1)
            val pinned = pinnedDays(day, lastDay)
            while (!day.isAfter(lastDay)) {
                val value = day.toString()
                // A pinned boundary is used only when its rule number matches this rule's version.
                val boundary = pinned[value]?.takeIf { it.rule == rule.version } ?: run {
                    val startAt = day.atTime(rule.hour, 0).atZone(ruleZone).toInstant()
                    val endAt = day.plusDays(1).atTime(rule.hour, 0).atZone(ruleZone).toInstant()
                    UsageDay(value, startAt.nanos(), endAt.nanos(), rule.zone, rule.version)
                }
                val visibleStart = maxOf(boundary.start, lower)
                val visibleEnd = minOf(boundary.end, upper)
                // A day is kept only if it is non-empty after clipping to the rule span and
                // overlaps the requested window.
                if (visibleStart < visibleEnd && visibleEnd > startNs && visibleStart < endNs) {
                    output.add(boundary.copy(start = visibleStart, end = visibleEnd))
                }
                day = day.plusDays(1)
            }
        }
        // After sorting by start, each day's end is cut to the next day's start so adjacent
        // intervals never overlap.
        output.distinct().sortedBy { it.start }.mapIndexed { index, day ->
            if (index + 1 < output.distinct().sortedBy { it.start }.size) {
                day.copy(end = minOf(day.end, output.distinct().sortedBy { it.start }[index + 1].start))
            } else {
                day
            }
        }
    }

    /**
     * Returns one boundary per ISO date in the range and skips rows that have a boundary_policy
     * mode. Ordering by rev keeps the lowest rev for each day.
     */
    private fun pinnedDays(first: LocalDate, last: LocalDate) = store.query(
        """SELECT b.day,b.start_s,b.start_n,b.end_s,b.end_n,b.zone,b.rule
           FROM boundary b LEFT JOIN boundary_policy p ON p.id=b.id AND p.rev=b.rev
           WHERE b.day BETWEEN ? AND ? AND p.mode IS NULL ORDER BY b.day,b.rev""",
        first.toString(), last.toString(),
    ).use { cursor ->
        val output = mutableMapOf<String, UsageDay>()
        while (cursor.moveToNext()) {
            val day = cursor.getString(0)
            if (day !in output) {
                output[day!!] = UsageDay(day, Instant.ofEpochSecond(cursor.getLong(1), cursor.getLong(2)).nanos(),
                    Instant.ofEpochSecond(cursor.getLong(3), cursor.getLong(4)).nanos(), cursor.getString(5), cursor.getInt(6))
            }
        }
        output
    }

    /**
     * Converts exactly to epoch nanoseconds and throws ArithmeticException roughly 292 years from
     * the epoch.
     */
    private fun Instant.nanos() = Math.addExact(Math.multiplyExact(epochSecond, 1_000_000_000), nano.toLong())
}
