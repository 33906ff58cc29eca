/*
 * Converts between epoch seconds and local dates for zone strings. Fixed UTC offsets are parsed by
 * hand, and any other id falls back to java.time region rules. offset and date map an instant to
 * its local offset and calendar date. opening maps a local date and hour back to an instant. valid
 * checks a zone string by running both directions.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

internal object BackupZones {
    // Seconds east of UTC for fixed-offset ids such as "UTC+05:30" or "-0800"; null for region ids.
    private fun fixed(z: String): Int? {
        val c = when (z) {
            "Z", "UT", "GMT", "UTC" -> return 0
            else -> listOf("UTC", "GMT", "UT").firstNotNullOfOrNull { p -> z.takeIf { it.startsWith(p) }?.drop(p.length) } ?: z
        }
        if (c.length < 2 || (c[0] != '+' && c[0] != '-')) return null
        // Forms split as "+05:30" to [05,30], "+0530" to [05,30], "+053045" to [05,30,45], and
        // "+5" to [5].
        val b = c.drop(1).let { b -> if (':' in b) b.split(':') else when (b.length) { 4 -> listOf(b.take(2), b.drop(2)); 6 -> listOf(b.take(2), b.substring(2, 4), b.drop(4)); else -> listOf(b) } }
        val n = b.map { it.toInt() }
        val s = n[0] * 3600 + (n.getOrNull(1) ?: 0) * 60 + (n.getOrNull(2) ?: 0)
        // For "+05:30" this gives 19800 seconds. The total may not exceed 18 hours, and minutes
        // and seconds may not exceed 59.
        if (!(s <= 18 * 3600 && n.drop(1).all { it <= 59 })) throw NumberFormatException("zone")
        return if (c[0] == '-') -s else s
    }

    fun offset(z: String, s: Long): Int = fixed(z) ?: ZoneId.of(z).rules.getOffset(Instant.ofEpochSecond(s)).totalSeconds

    fun date(z: String, s: Long): LocalDate = LocalDateTime.ofEpochSecond(s, 0, ZoneOffset.UTC).plusSeconds(offset(z, s).toLong()).toLocalDate()

    /**
     * Region zones resolve through ZonedDateTime.ofLocal with no preferred offset, so a gap time
     * moves later and an overlap takes the earlier offset.
     */
    fun opening(d: LocalDate, hour: Int, z: String): BInstant = d.atTime(hour, 0).let { t -> fixed(z)?.let { BInstant(t.toEpochSecond(ZoneOffset.UTC) - it, 0) } ?: BInstant(ZonedDateTime.ofLocal(t, ZoneId.of(z), null).toEpochSecond(), 0) }

    fun valid(z: String): Boolean = try {
        offset(z, 0)
        opening(java.time.LocalDate.of(2026, 1, 1), 0, z)
        true
    } catch (e: RuntimeException) {
        false
    }
}
