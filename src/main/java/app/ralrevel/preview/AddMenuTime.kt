/*
 * Builds and relabels author times for an add menu: an initial time for a day, a re-picked local
 * start that keeps the previous duration, and a short display label. Offsets are recomputed from
 * the zone rules at both the start and the end.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object AddMenuTime {
    fun initial(day: LocalDate, now: Instant, zone: ZoneId): AuthorTime {
        val today = now.atZone(zone).toLocalDate()
        // If the day is today, the current instant is kept. Any other day defaults to local noon
        // in the zone.
        val instant = if (day == today) now else day.atTime(12, 0).atZone(zone).toInstant()
        return AuthorTime(instant, null, zone.id, zone.rules.getOffset(instant).totalSeconds, null)
    }

    fun pick(current: AuthorTime, chosen: LocalDateTime): AuthorTime {
        val zone = ZoneId.of(current.zone)
        val local = chosen.toString()
        val valid = zone.rules.getValidOffsets(chosen)
        val old = current.startOffset?.let(ZoneOffset::ofTotalSeconds)
        // In an overlap, where a local time has two valid offsets, the previous start offset is
        // kept if it is one of them. Otherwise AuthorTime.resolve gets null.
        val offset = old?.takeIf { valid.size > 1 && it in valid }
        val start = AuthorTime.resolve(local, current.zone, offset?.id)
        // The old start-to-end span is moved onto the new start, so the end shifts by the same
        // amount.
        val duration = current.end?.let { Duration.between(current.start, it) }
        return AuthorTime(
            start, duration?.let(start::plus), current.zone,
            zone.rules.getOffset(start).totalSeconds,
            duration?.let { zone.rules.getOffset(start.plus(it)).totalSeconds },
        )
    }

    fun label(time: AuthorTime, today: LocalDate, english: Boolean): String {
        val zoned = time.start.atZone(ZoneId.of(time.zone))
        val clock = "%02d:%02d".format(zoned.hour, zoned.minute)
        if (zoned.toLocalDate() == today) {
            val word = if (english) "today" else "\u0441\u0435\u0433\u043e\u0434\u043d\u044f"
            return "$word, $clock"
        }
        val pattern = if (zoned.year == today.year) {
            if (english) "MMM d" else "d MMM"
        } else {
            if (english) "MMM d, yyyy" else "d MMM yyyy"
        }
        return "${zoned.format(DateTimeFormatter.ofPattern(pattern, DayFormat.locale(english)))} \u00b7 $clock"
    }
}
