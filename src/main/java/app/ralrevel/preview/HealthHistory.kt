/*
 * Detects Health Connect sources whose history was read under the bounded-history reason and
 * builds a Russian notice about them.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object HealthHistory {
    const val REASON = "bounded_available_history_no_absence_deletes"
    data class Unconfirmed(val kinds: Long, val since: Long)

    fun unconfirmed(s: NativeStore): Unconfirmed? {
        /**
         * Counts distinct sources prefixed hc: that are marked read with REASON and takes their
         * earliest start_ms. A zero count gives null.
         */
        s.query("SELECT count(DISTINCT source),min(start_ms) FROM collector_coverage WHERE source LIKE 'hc:%' AND state='read' AND reason=?", REASON).use {
            if (!it.moveToFirst() || it.getLong(0) == 0L) return null
            return Unconfirmed(it.getLong(0), it.getLong(1))
        }
    }

    fun text(u: Unconfirmed): String {
        // since is in epoch milliseconds and is shown as a Russian long date in the default time
        // zone.
        val date = Instant.ofEpochMilli(u.since).atZone(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru")))
        return "Health Connect: сохранены все записи, которые система выдала за период с $date. " +
            "Были ли за этот период другие записи, подтвердить нельзя; отсутствующие записи не считаются удалёнными, новые данные собираются как обычно."
    }
}
