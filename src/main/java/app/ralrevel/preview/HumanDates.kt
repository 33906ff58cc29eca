/*
 * Turns instants, local dates and ISO date strings into short Russian or English labels: numeric
 * and abbreviated dates, clock times, date ranges, chat headers and goal-period subtitles.
 * Instant-based methods first resolve the zone id, falling back to the system default when it
 * cannot be parsed, and then hand the local value to the date or time helpers. String overloads
 * parse ISO dates and return the raw input when parsing fails. The english flag selects the locale
 * for every month name. The goal methods take period bounds from PersonalStore.period.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Человекочитаемые подписи дат и времени: «DD.MM.YYYY», «d MMM uuuu», «HH:mm».
 */
object HumanDates {
    /**
     * The numeric patterns contain no month names, so Locale.ROOT suffices, and as immutable
     * DateTimeFormatter instances they are built once and shared.
     */
    private val numericDate = DateTimeFormatter.ofPattern("dd.MM.uuuu", Locale.ROOT)
    private val hmTime = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    private val hmsTime = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

    // Локали подписей: ru по умолчанию, en при english.
    private val ruLocale = Locale.forLanguageTag("ru")
    private val enLocale = Locale.ENGLISH

    fun dateTimeNumeric(instant: Instant, zoneId: String): Pair<String, String> {
        // An unknown or malformed zone id throws inside runCatching and silently becomes the
        // system default zone.
        val zone = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
        val zoned = instant.atZone(zone).toLocalDateTime()
        return dateTimeNumeric(zoned)
    }

    /**
     * For example, 2026-04-18T09:05 gives ("18.04.2026", "09:05").
     */
    fun dateTimeNumeric(dt: LocalDateTime): Pair<String, String> {
        val date = dt.toLocalDate().format(numericDate)
        val time = dt.toLocalTime()
        return date to timeLabel(time)
    }

    /**
     * 14:30:00 gives "14:30" and 14:30:05 gives "14:30:05", while 14:30:00.5 gives "14:30:00"
     * because a nonzero nano forces the seconds pattern but the fraction is not printed.
     */
    fun timeLabel(time: LocalTime): String = if (time.second != 0 || time.nano != 0) time.format(hmsTime) else time.format(hmTime)

    fun shortDate(isoDate: String, english: Boolean = false): String {
        // Blank or malformed input comes back unchanged and untrimmed.
        val date = runCatching { LocalDate.parse(isoDate.trim()) }.getOrNull() ?: return isoDate
        return shortDate(date, english)
    }

    /**
     * The pattern is built on each call because the locale depends on the flag, so 2026-04-18 in
     * English gives "18 Apr 2026".
     */
    fun shortDate(date: LocalDate, english: Boolean = false): String = date.format(DateTimeFormatter.ofPattern("d MMM uuuu", if (english) enLocale else ruLocale))

    /** «27 мая» — день и месяц без года. */
    fun dayMonth(date: LocalDate, english: Boolean = false): String = date.format(DateTimeFormatter.ofPattern("d MMMM", if (english) enLocale else ruLocale))

    /** «26 июл., 14:30 — 27 июл., 12:00 · Europe/Moscow» — диапазон двух моментов с зоной. */
    fun dayWindowRange(start: Instant, end: Instant, zoneId: String, english: Boolean = false): String {
        val zone = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
        val locale = if (english) enLocale else ruLocale
        val fmt = DateTimeFormatter.ofPattern("d MMM, HH:mm", locale)
        // zone.id shows the resolved zone, so a bad id prints the system default id rather than
        // the input.
        return "${start.atZone(zone).format(fmt)} — ${end.atZone(zone).format(fmt)} · ${zone.id}"
    }

    /** Дата — «18 апр. 2026», время — «HH:mm:ss» либо «HH:mm» (если секунд нет). */
    fun dateTimeShort(instant: Instant, zoneId: String, english: Boolean = false): Pair<String, String> {
        val zone = runCatching { ZoneId.of(zoneId) }.getOrDefault(ZoneId.systemDefault())
        val zoned = instant.atZone(zone)
        val date = shortDate(zoned.toLocalDate(), english)
        val time = zoned.toLocalTime()
        return date to timeLabel(time)
    }

    /** Диапазон ISO-дат в коротком виде; если дату не разобрать — исходные строки через тире. */
    fun shortRange(
        startIso: String,
        endIso: String,
        english: Boolean = false,
    ): String {
        val a = runCatching { LocalDate.parse(startIso.trim()) }.getOrNull()
        val b = runCatching { LocalDate.parse(endIso.trim()) }.getOrNull()
        // If either string fails to parse, both raw strings are joined instead.
        if (a != null && b != null) return shortRange(a, b, english)
        return "$startIso — $endIso"
    }

    fun shortRange(
        a: LocalDate,
        b: LocalDate,
        english: Boolean = false,
    ): String {
        val locale = if (english) enLocale else ruLocale
        // The branches go from most to least shared parts; in English, 2026-07-03..2026-07-09
        // gives "3–9 July 2026", 2026-07-26..2026-08-01 gives "26 Jul — 1 Aug 2026", and differing
        // years repeat the full short date on both sides.
        return when {
            a == b -> shortDate(a, english)
            a.year == b.year && a.month == b.month -> "${a.dayOfMonth}–${b.dayOfMonth} ${b.format(DateTimeFormatter.ofPattern("MMMM uuuu", locale))}"
            a.year == b.year -> "${a.format(DateTimeFormatter.ofPattern("d MMM", locale))} — ${b.format(DateTimeFormatter.ofPattern("d MMM uuuu", locale))}"
            else -> "${shortDate(a, english)} — ${shortDate(b, english)}"
        }
    }

    /**
     * Подзаголовок чата: «Записи за 27 июля · только выбранный день».
     */
    fun chatDaySubtitle(day: LocalDate, allDays: Boolean, english: Boolean): String {
        val part = dayMonth(day, english)
        return when {
            allDays && english -> "Records for $part · all history"
            allDays -> "Записи за $part · вся переписка"
            english -> "Records for $part · selected day only"
            else -> "Записи за $part · только выбранный день"
        }
    }

    /** Компактная строка заголовка чата: день и охват истории. */
    fun chatCompactHeader(day: LocalDate, allDays: Boolean, english: Boolean): String {
        val part = dayMonth(day, english)
        return when {
            allDays && english -> "Assistant · $part · all history"
            allDays -> "Помощник · $part · вся переписка"
            english -> "Assistant · $part only"
            else -> "Помощник · только $part"
        }
    }

    /** ISO `yyyy-MM-dd` → «27 мая» — плашка даты в чате. */
    fun chatDateChip(
        isoDay: String,
        english: Boolean,
    ): String = runCatching { LocalDate.parse(isoDay.trim()) }.map { d -> dayMonth(d, english) }.getOrDefault(isoDay)

    /** Epoch millis сообщения → локальный день «27 мая». */
    fun chatDateChip(
        epochMillis: Long,
        english: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = dayMonth(Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate(), english)

    /** Локальное время сообщения. */
    fun chatClock(
        epochMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalTime().format(hmTime)

    /**
     * «26 июл. – 1 авг. · ещё 6 дн.» — период цели и сколько дней до его конца.
     */
    fun goalPeriodSubtitle(day: LocalDate, period: String, english: Boolean): String {
        // Start and end of the period that contains day, as supplied by PersonalStore.
        val (start, end) = PersonalStore.period(day, period)
        val locale = if (english) enLocale else ruLocale
        // Any period other than "WEEK" or "MONTH" is labelled with the start year only.
        val range = when (period) {
            "WEEK" -> if (start.month == end.month) {
                "${start.dayOfMonth}–${end.dayOfMonth} ${end.format(DateTimeFormatter.ofPattern("MMMM", locale))}"
            } else {
                "${start.format(DateTimeFormatter.ofPattern("d MMM", locale))} – ${end.format(DateTimeFormatter.ofPattern("d MMM", locale))}"
            }
            "MONTH" -> YearMonth.from(start).atDay(1)
                .format(DateTimeFormatter.ofPattern("LLLL uuuu", locale)).let {
                    // The first letter is lowercased in the chosen locale, so English also yields
                    // "july 2026".
                    it.replaceFirstChar { ch -> ch.lowercase(locale) }
                }
            else -> start.year.toString()
        }
        // The end is counted exclusively, so day 30 Jul with end 1 Aug gives 2 and " · 2 d left";
        // a day after the end gives a negative count.
        val daysLeft = ChronoUnit.DAYS.between(day, end).toInt()
        val left = when {
            // No suffix is added when day lies outside the period.
            day < start || daysLeft < 0 -> ""
            // A count of zero means day is the period's end date.
            daysLeft == 0 -> if (english) " · last day" else " · последний день"
            else -> if (english) " · $daysLeft d left" else " · ещё $daysLeft дн."
        }
        return "$range$left"
    }

    /**
     * Срок цели в коротком виде; null, если он совпадает со стандартным периодом.
     */
    fun goalCustomDates(day: LocalDate, period: String, startIso: String, endIso: String, english: Boolean): String? {
        val (defStart, defEnd) = PersonalStore.period(day, period)
        // The raw strings are compared with the yyyy-MM-dd form of the default bounds, so padded
        // or differently formatted input is not treated as default and still gets a range.
        if (startIso == defStart.toString() && endIso == defEnd.toString()) return null
        return shortRange(startIso, endIso, english)
    }

    fun goalProgressCounter(completed: Int, total: Int, english: Boolean): String = if (english) "$completed of $total" else "$completed из $total"
}
