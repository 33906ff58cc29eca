/*
 * Reads per-app session totals for one session id and rev, from app_total or, when desired is set,
 * from collector_app_total. shownNanos turns the stored millisecond and nanosecond parts into one
 * nanosecond total and can subtract the time of hidden apps. read and totals walk the same rows in
 * descending active time and skip excluded apps. read builds display strings and throws when the
 * session is over budget, while totals builds SessionApp records.
 */
package app.ralrevel.preview

internal class SessionDisplay(private val s: NativeStore) {
    // Total shown duration in nanoseconds, minus the time spent in hidden apps when requested.
    fun shownNanos(id: ByteArray, rev: Long, storedMs: Long, storedNanos: Int, desired: Boolean = false, subtractHidden: Boolean = true): Long {
        // Example: storedMs 1500 and storedNanos 250 give 1_500_000_250; addExact and
        // multiplyExact throw ArithmeticException on overflow instead of wrapping.
        val total = Math.addExact(Math.multiplyExact(storedMs, 1_000_000L), storedNanos.toLong())
        if (!subtractHidden) return total
        // With no hidden apps there is nothing to subtract, so it returns early and no query runs.
        val hidden = PhoneApps.hidden().toList(); if (hidden.isEmpty()) return total
        val table = if (desired) "collector_app_total" else "app_total"
        // One placeholder is bound per hidden app after id and rev; coalesce turns empty sums into
        // 0, so the aggregate always yields a row.
        val hiddenNanos = s.query("SELECT coalesce(sum(active_ms),0),coalesce(sum(remainder_nanos),0) FROM $table WHERE id=? AND rev=? AND app IN (${hidden.joinToString(",") { "?" }})", id, rev, *hidden.toTypedArray()).use { check(it.moveToFirst()); Math.addExact(Math.multiplyExact(it.getLong(0), 1_000_000L), it.getLong(1)) }
        // Clamped at zero in case hidden time exceeds the stored total.
        return (total - hiddenNanos).coerceAtLeast(0)
    }
    /**
     * Returns every non-excluded app as a label and duration pair, plus the subset that meets the
     * threshold in seconds, both in query order; the budget counts each row as its app and label
     * byte lengths plus 128.
     */
    fun read(id: ByteArray, rev: Long, threshold: Int, desired: Boolean = false, includeExcluded: Boolean = true): Pair<List<Pair<String, String>>, List<Pair<String, String>>> {
        val table = if (desired) "collector_app_total" else "app_total"
        // Refuse to build the display when the session's rows exceed the row or size budget.
        s.query("SELECT count(*),coalesce(sum(length(CAST(app AS BLOB))+coalesce(length(label),0)+128),0) FROM $table WHERE id=? AND rev=?", id, rev).use { check(it.moveToFirst()); if (it.getLong(0) > 4096 || it.getLong(1) > 2 * 1024 * 1024) throw IllegalStateException("session_display_budget") }
        val shown = ArrayList<Pair<String, String>>(); val auto = ArrayList<Pair<String, String>>()
        s.query("SELECT app,label,active_ms,remainder_nanos FROM $table WHERE id=? AND rev=? ORDER BY active_ms DESC,remainder_nanos DESC", id, rev).use { c ->
            while (c.moveToNext()) {
                val app = c.getString(0); if (!PhoneApps.excluded(app, includeExcluded)) {
                val ms = c.getLong(2); val nanos = c.getInt(3)
                // Example: 150000 ms shows "2 мин", 1500 ms shows "1.5 с", and 0 ms falls back to
                // the nanosecond remainder.
                val duration = when { ms >= 60_000 -> "${ms / 60_000} мин"; ms > 0 -> "${ms / 1000.0} с"; else -> "$nanos нс" }
                // A null label stays null; otherwise the label blob is decoded as UTF-8.
                val item = PhoneApps.shown(c.getString(0), if (c.isNull(1)) null else c.getBlob(1).toString(Charsets.UTF_8), includeExcluded) to duration
                shown += item; if (meetsAppThreshold(ms, threshold)) auto += item
            } }
        }
        return shown to auto
    }
    /**
     * Filters the same way as read but returns SessionApp records, and caps the query at 4096 rows
     * instead of enforcing a budget.
     */
    fun totals(id: ByteArray, rev: Long, threshold: Int, desired: Boolean = false, includeExcluded: Boolean = true): List<SessionApp> { val table = if (desired) "collector_app_total" else "app_total"; val out = ArrayList<SessionApp>(); s.query("SELECT app,label,active_ms,remainder_nanos FROM $table WHERE id=? AND rev=? ORDER BY active_ms DESC,remainder_nanos DESC LIMIT 4096", id, rev).use { c -> while (c.moveToNext()) { val app = c.getString(0); if (!PhoneApps.excluded(app, includeExcluded)) { val ms = c.getLong(2); out += SessionApp(PhoneApps.shown(c.getString(0), if (c.isNull(1)) null else c.getBlob(1).toString(Charsets.UTF_8), includeExcluded), ms, c.getInt(3), meetsAppThreshold(ms, threshold), c.getString(0)) } } }; return out }
}
