package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Форматирование длительностей, времени, темпа и нутриентов. */
object LegacyFormat {
    /** Уточнённое время hh:mm:ss.xx (сотые доли). */
    fun precise(a: Instant, b: Instant): String {
        // Negative spans clamp to zero, and millis divided by 10 give hundredths: 3 723 450 ms
        // becomes 372345, which prints "01:02:03.45".
        val total = Duration.between(a, b).toMillis().coerceAtLeast(0) / 10 // сотые доли
        val h = total / 360_000
        val m = (total / 6000) % 60
        val s = (total / 100) % 60
        val hh = total % 100
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%02d", h, m, s, hh)
    }

    /** Компактное уточнённое: без ведущих «00:» и без хвоста «.00». */
    fun compact(a: Instant, b: Instant): String =
        precise(a, b).removePrefix("00:").removeSuffix(".00")

    /** Темп «м:сс»; для отрицательных и бесконечных значений «—». */
    fun pace(secondsPerKm: Double): String = if (secondsPerKm.isFinite() && secondsPerKm >= 0)
        /**
         * The fraction of a second is dropped rather than rounded, so 305.9 s/km prints "5:05".
         */
        String.format(Locale.ROOT, "%d:%02d", secondsPerKm.toLong() / 60, secondsPerKm.toLong() % 60) else "—"

    /** Числовые нутриенты без хвоста «.0» для целых; null даёт «—». */
    fun nutrition(v: Double?): String = v?.let {
        // Whole values print without decimals, so 12.0 gives "12" and 12.34 gives "12.3".
        if (it % 1.0 == 0.0) it.toLong().toString() else "%.1f".format(Locale.ROOT, it)
    } ?: "—"

    /** Длительность '1 ч 5 мин' / '7 мин' / '3 с'. */
    fun duration(millis: Long, english: Boolean): String {
        // Minutes and hours are truncated. Anything under one minute falls through to whole
        // seconds, so 59 999 ms gives "59 s".
        val min = millis / 60_000
        return if (min >= 60) if (english) "${min / 60} h ${min % 60} min" else "${min / 60} ч ${min % 60} мин"
        else if (min > 0) if (english) "$min min" else "$min мин"
        else if (english) "${millis / 1000} s" else "${millis / 1000} с"
    }

    /** "dd.MM HH:mm" в заданном часовом поясе. */
    fun dateTime(t: Instant, zone: ZoneId): String =
        t.atZone(zone).format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
}
