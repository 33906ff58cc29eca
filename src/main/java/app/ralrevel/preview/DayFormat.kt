/*
 * Formats instants, dates, durations and measurements as display strings in English or Russian,
 * chosen by a boolean flag on each call. Zones arrive as ID strings and are parsed with ZoneId.of
 * on every call, so an unknown ID throws. The shared locale mapping drives both the date patterns
 * and the number separators.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object DayFormat {

    fun locale(english: Boolean): Locale =
        if (english) Locale.ENGLISH else Locale.forLanguageTag("ru")

    /** Local clock time like "00:42" for [t] in [zone]. */
    fun clock(t: Instant, zone: String): String {
        val z = t.atZone(ZoneId.of(zone))
        return "%02d:%02d".format(z.hour, z.minute)
    }

    /** A time range like "00:42–02:05" (just the start for an instant entry). */
    fun range(a: Instant, b: Instant?, zone: String): String {
        val start = clock(a, zone)
        // A null end, or one equal to the start, adds nothing, so 00:42 to 00:42 gives just
        // "00:42".
        val end = b?.takeIf { it != a }?.let { "–" + clock(it, zone) }.orEmpty()
        return start + end
    }

    /** Date + time for a captured comment: "23 мая 2026 · 14:32" / "May 23, 2026 · 14:32". */
    fun commentTime(t: Instant, zone: String, english: Boolean): String {
        val z = t.atZone(ZoneId.of(zone))
        val pattern = if (english) "MMM d, yyyy · HH:mm" else "d MMM yyyy · HH:mm"
        return z.format(DateTimeFormatter.ofPattern(pattern, locale(english)))
    }

    /** Detail-sheet time: "Пн, 23 мая · 00:42 – 02:05" / "Mon, May 23 · 00:42 – 02:05". */
    fun detailWhen(t: EntryTiming, english: Boolean): String {
        val z = ZoneId.of(t.zone)
        val start = t.start.atZone(z)
        val datePattern = if (english) "EE, MMMM d · HH:mm" else "EE, d MMMM · HH:mm"
        val head = start.format(DateTimeFormatter.ofPattern(datePattern, locale(english)))
        // A null end, or one equal to the start, returns the head alone.
        val e = t.end?.takeIf { it != t.start } ?: return head
        val endZ = e.atZone(z)
        // An end on the same local date shows only its clock. A later date, such as 23:10 on 23
        // May to 01:05 on 24 May, shows "24.05 01:05".
        val tail = if (endZ.toLocalDate() == start.toLocalDate()) clock(e, t.zone)
        else endZ.format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
        return "$head – $tail"
    }

    fun date(d: LocalDate, english: Boolean): String =
        d.format(DateTimeFormatter.ofPattern(if (english) "MMMM d" else "d MMMM", locale(english)))

    fun weekday(d: LocalDate, english: Boolean): String =
        d.format(DateTimeFormatter.ofPattern("EEEE", locale(english)))

    fun shortWeekday(d: LocalDate, english: Boolean): String {
        val s = d.format(DateTimeFormatter.ofPattern("EE", locale(english)))
        // English abbreviations are capitalized, while Russian ones are lowercased and lose any
        // trailing dot.
        return if (english) s.replaceFirstChar { it.titlecase(locale(true)) }
        else s.lowercase(locale(false)).trimEnd('.')
    }

    fun spoken(d: LocalDate, english: Boolean): String = d.format(
        DateTimeFormatter.ofPattern(
            if (english) "EEEE, MMMM d" else "EEEE, d MMMM", locale(english),
        )
    )

    /** Activity duration in the largest fitting unit, down to "<1 ms". */
    fun duration(nanos: Long, english: Boolean): String {
        // Each unit truncates by integer division: 3,725,000 ms gives "1 h 2 min". Positive values
        // under 1 ms give "<1 ms", and zero or negative nanos fall through to "0 s".
        val ms = nanos / 1_000_000
        return if (ms >= 3_600_000) {
            if (english) "${ms / 3_600_000} h ${ms / 60_000 % 60} min"
            else "${ms / 3_600_000} ч ${ms / 60_000 % 60} мин"
        } else if (ms >= 60_000) {
            if (english) "${ms / 60_000} min" else "${ms / 60_000} мин"
        } else if (ms >= 1_000) {
            if (english) "${ms / 1_000} s" else "${ms / 1_000} с"
        } else if (ms > 0) {
            if (english) "${ms} ms" else "${ms} мс"
        } else if (nanos > 0) {
            if (english) "<1 ms" else "<1 мс"
        } else {
            if (english) "0 s" else "0 с"
        }
    }

    /** Compact number: no trailing zeros ("3.6", not "3.60"), grouped thousands for kcal. */
    fun number(v: Double, english: Boolean, digits: Int = 1): String {
        // Trimming runs only when the decimal separator is present, so whole output like "1,200"
        // (digits 0) keeps its zeros. With one digit, 3.60 becomes "3.6" and 4.0 becomes "4".
        val s = String.format(locale(english), "%,.${digits}f", v)
        val sep = if (english) '.' else ','
        return if (s.contains(sep)) s.trimEnd('0').trimEnd(sep) else s
    }

    fun km(meters: Double, english: Boolean): String =
        "${String.format(locale(english), "%.2f", if (meters == 0.0) 0.0 else meters / 1000)} " +
            (if (english) "km" else "км")

    fun kcal(v: Double, english: Boolean): String =
        "${number(v, english, 0)} ${if (english) "kcal" else "ккал"}"

    /**
     * Null becomes an empty string, and kinds other than WEIGHT and HYDRATION pass through
     * unchanged.
     */
    fun unit(kind: String?, english: Boolean): String = when (kind) {
        "WEIGHT" -> if (english) "kg" else "кг"
        "HYDRATION" -> if (english) "ml" else "мл"
        else -> kind.orEmpty()
    }
}
