/*
 * Turns dates, day counts, goal periods and sync statuses into short display strings for the goal
 * screens, in English or Russian depending on the `english` flag on every call. Most helpers build
 * on a few others: `dateRange` and `customDateRange` produce the date parts, `daysLeftInline` the
 * countdown parts, and `ruDaysWord` picks the Russian plural of "day". The object keeps no mutable
 * state, so calls can come in any order. English dates use fixed `Locale.ENGLISH` formatters,
 * while Russian month and weekday names come from hand-written arrays indexed by month or weekday
 * number minus one.
 */
package app.ralrevel.preview

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Строки и форматы дат для целей на русском и английском.
 */
object GoalFormat {
    // Фиксированная локаль, не Locale.getDefault().
    private val enLocale = Locale.ENGLISH
    private val enHeaderDate = DateTimeFormatter.ofPattern("MMM d", enLocale)
    private val enMonthDay = DateTimeFormatter.ofPattern("MMM d", enLocale)
    private val enMonthDayYear = DateTimeFormatter.ofPattern("MMM d, uuuu", enLocale)
    private val enShortMonth = DateTimeFormatter.ofPattern("MMM", enLocale)
    private val enFullMonth = DateTimeFormatter.ofPattern("MMMM", enLocale)

    /**
     * Genitive-case abbreviations; index 4 is "мая" rather than a cut-down nominative, so the same
     * array reads naturally after a day number.
     */
    private val ruShortMonths =
        arrayOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")
    private val ruNomMonths =
        arrayOf(
            "январь", "февраль", "март", "апрель", "май", "июнь",
            "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
        )
    /**
     * Genitive month names, used after a day number, as in "6 июля".
     */
    private val ruGenMonths =
        arrayOf(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря",
        )
    /**
     * Both weekday lists run Monday to Sunday to match `DayOfWeek.value` 1..7 minus one.
     */
    private val ruWeekdays = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")
    private val enWeekdays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    val ruExamples = listOf(
        "Три пробежки",
        "Ложиться до полуночи",
        "Читать 20 минут в день",
        "Час без телефона утром",
    )
    val enExamples = listOf(
        "Three runs",
        "In bed before midnight",
        "Read 20 minutes a day",
        "An hour without phone in the morning",
    )

    fun examples(english: Boolean): List<String> = if (english) enExamples else ruExamples
    fun weekdays(english: Boolean): List<String> = if (english) enWeekdays else ruWeekdays

    /** "пн, 6 июля" / "Mon, Jul 6" — шапка дня с днём недели. */
    fun headerDate(day: LocalDate, english: Boolean): String {
        // `dayOfWeek.value` is 1 for Monday and 7 for Sunday, so subtracting one gives index 0..6
        // into the weekday lists.
        val weekday = weekdays(english)[day.dayOfWeek.value - 1]
        return if (english) "$weekday, ${day.format(enHeaderDate)}"
        else "$weekday, ${day.dayOfMonth} ${ruGenMonths[day.monthValue - 1]}"
    }

    /** Короткий диапазон дат: "12–18 июля" / "Jul 12–18". */
    fun dateRange(start: LocalDate, end: LocalDate, english: Boolean): String =
        if (english) {
            // The branches run from most to least compact, and the first match wins.
            when {
                start == end -> start.format(enMonthDay)
                // Same month shows the short month once, as in "Jul 12–18".
                start.year == end.year && start.month == end.month ->
                    "${start.format(enShortMonth)} ${start.dayOfMonth}–${end.dayOfMonth}"
                // Same year but different months shows each side as "MMM d" with no year.
                start.year == end.year -> "${start.format(enMonthDay)} – ${end.format(enMonthDay)}"
                else -> "${start.format(enMonthDayYear)} – ${end.format(enMonthDayYear)}"
            }
        } else {
            // Russian uses the same four cases as English but puts the day before the month.
            when {
                start == end -> "${start.dayOfMonth} ${ruGenMonths[start.monthValue - 1]}"
                // The genitive month of `end` is shared by both days, as in 12 and 18 July giving
                // "12–18 июля".
                start.year == end.year && start.month == end.month ->
                    "${start.dayOfMonth}–${end.dayOfMonth} ${ruGenMonths[end.monthValue - 1]}"
                // Across months the short genitive forms are used, as in "28 июн – 3 июл". Across
                // years, the year is added to each side.
                start.year == end.year ->
                    "${start.dayOfMonth} ${ruShortMonths[start.monthValue - 1]} – " +
                        "${end.dayOfMonth} ${ruShortMonths[end.monthValue - 1]}"
                else ->
                    "${start.dayOfMonth} ${ruShortMonths[start.monthValue - 1]} ${start.year} – " +
                        "${end.dayOfMonth} ${ruShortMonths[end.monthValue - 1]} ${end.year}"
            }
        }

    /** Как dateRange, но с годом, если хоть одна дата не в году текущего дня. */
    fun customDateRange(
        start: LocalDate,
        end: LocalDate,
        currentDay: LocalDate,
        english: Boolean,
    ): String {
        // Years are shown whenever either end falls outside the year of `currentDay`, even if both
        // ends share that other year.
        val cy = currentDay.year
        // When both ends are in the current year, the result is identical to `dateRange`.
        if (start.year == cy && end.year == cy) return dateRange(start, end, english)
        return if (english) {
            // Outside the current year, a single day is "Jul 5, 2023"-style and a span always has
            // a year on both sides, with no same-month shortening.
            if (start == end) start.format(enMonthDayYear)
            else "${start.format(enMonthDayYear)} – ${end.format(enMonthDayYear)}"
        } else {
            if (start == end) "${start.dayOfMonth} ${ruGenMonths[start.monthValue - 1]} ${start.year}"
            else "${start.dayOfMonth} ${ruShortMonths[start.monthValue - 1]} ${start.year} – " +
                "${end.dayOfMonth} ${ruShortMonths[end.monthValue - 1]} ${end.year}"
        }
    }

    /** Название месяца без года: "июль" / "July". */
    fun monthName(day: LocalDate, english: Boolean): String =
        if (english) day.format(enFullMonth) else ruNomMonths[day.monthValue - 1]

    /** Заголовок: "Осталось 3 дня" / "3 days left". */
    fun daysLeftHeading(days: Int, english: Boolean): String {
        // Negative counts are clamped to 0, so an overdue period also reads "Last day".
        val d = days.coerceAtLeast(0)
        if (d == 0) return if (english) "Last day" else "Последний день"
        return if (english) {
            if (d == 1) "1 day left" else "$d days left"
        } else {
            // Russian verb agreement: 21 → 21 % 10 = 1 and 21 % 100 = 21 gives "Остался 21 день",
            // while 11 fails the second test and gives "Осталось 11 дней".
            val verb = if (d % 10 == 1 && d % 100 != 11) "Остался" else "Осталось"
            "$verb $d ${ruDaysWord(d)}"
        }
    }

    /** Строчная форма: "осталось 3 дня" / "3 days left". */
    fun daysLeftInline(days: Int, english: Boolean): String {
        // Same rules as `daysLeftHeading`, but the words are lowercase for use mid-sentence.
        val d = days.coerceAtLeast(0)
        if (d == 0) return if (english) "last day" else "последний день"
        return if (english) {
            if (d == 1) "1 day left" else "$d days left"
        } else {
            val verb = if (d % 10 == 1 && d % 100 != 11) "остался" else "осталось"
            "$verb $d ${ruDaysWord(d)}"
        }
    }

    // Подзаголовки: период и сколько дней осталось.
    fun monthSubtitle(day: LocalDate, daysLeft: Int, english: Boolean): String =
        "${monthName(day, english)} · ${daysLeftInline(daysLeft, english)}"

    /**
     * Gives, for example, "2024 · 3 days left"; the year is printed as a plain number.
     */
    fun yearSubtitle(day: LocalDate, daysLeft: Int, english: Boolean): String =
        "${day.year} · ${daysLeftInline(daysLeft, english)}"

    /**
     * The week range comes from `dateRange`, so a week that spans two months reads "28 июн – 4 июл
     * · …".
     */
    fun weekDoneSubtitle(weekBounds: PeriodBounds, daysLeft: Int, english: Boolean): String =
        "${dateRange(weekBounds.start, weekBounds.end, english)} · ${daysLeftInline(daysLeft, english)}"

    /**
     * Счётчик недели: пока выполнено не всё — "выполнено 1 из 3" / "1 of 3 done",
     * а когда всё — просто "3 из 3" / "3 of 3".
     */
    fun weekCounter(done: Int, total: Int, allDone: Boolean, english: Boolean): String =
        if (allDone) ratio(done, total, english)
        else if (english) "$done of $total done" else "выполнено $done из $total"

    /** Безглагольное "3 из 5" / "3 of 5". */
    fun ratio(done: Int, total: Int, english: Boolean): String =
        if (english) "$done of $total" else "$done из $total"

    /** Диапазон прошлой недели и число незакрытых целей. */
    fun prevWeekSummarySubtitle(prevWeek: PeriodBounds, unclosedCount: Int, english: Boolean): String {
        // The range always goes through `dateRange` and never shows a year unless the week crosses
        // a year boundary.
        val range = dateRange(prevWeek.start, prevWeek.end, english)
        val tail = if (english) {
            // The English branch uses the count as passed, without clamping.
            if (unclosedCount == 1) "1 unclosed goal" else "$unclosedCount unclosed goals"
        } else {
            // Russian plural cases: 1 or 21 → "не закрыта 21 цель", 22 → "не закрыты 22 цели", 12
            // or 25 → "не закрыто … целей".
            val n = unclosedCount.coerceAtLeast(0)
            when {
                n % 10 == 1 && n % 100 != 11 -> "не закрыта $n цель"
                n % 10 in 2..4 && n % 100 !in 12..14 -> "не закрыты $n цели"
                else -> "не закрыто $n целей"
            }
        }
        // The range and the count are joined with a middle dot, like the other subtitles.
        return "$range · $tail"
    }

    /** "с прошлой недели, 12–18 июля" / "from last week, Jul 12–18". */
    fun prevWeekCardSubtitle(goalStart: LocalDate, goalEnd: LocalDate, english: Boolean): String {
        // The range is never given a year, even when the goal's dates fall in another year.
        val range = dateRange(goalStart, goalEnd, english)
        return if (english) "from last week, $range" else "с прошлой недели, $range"
    }

    /** "Месяц" / "Month" — период цели словом; неизвестный период возвращается как есть. */
    fun periodName(period: String, english: Boolean): String = when (period) {
        "WEEK" -> if (english) "Week" else "Неделя"
        "MONTH" -> if (english) "Month" else "Месяц"
        "YEAR" -> if (english) "Year" else "Год"
        else -> period
    }

    /** "Месяц · 8–31 июля" / "Month · Jul 8–31". */
    fun plannedSubtitle(period: String, start: LocalDate, end: LocalDate, currentDay: LocalDate, english: Boolean): String =
        "${periodName(period, english)} · ${customDateRange(start, end, currentDay, english)}"

    /** Суффикс после числа дней: "дня осталось" / "days left". */
    fun sheetDaysLeftSuffix(days: Int, english: Boolean): String {
        // Clamped to at least 1, so 0 or negative still gives the singular "day left" / "день
        // остался".
        val d = days.coerceAtLeast(1)
        return if (english) {
            if (d == 1) "day left" else "days left"
        } else {
            // The Russian noun comes before the verb here because the number is shown separately:
            // 5 → "дней осталось", 3 → "дня осталось".
            val verb = if (d % 10 == 1 && d % 100 != 11) "остался" else "осталось"
            "${ruDaysWord(d)} $verb"
        }
    }

    /** "Срок завершился 5 июля" / "Period ended Jul 5". */
    fun sheetFinishedLabel(end: LocalDate, currentDay: LocalDate, english: Boolean): String {
        // In the current year this is just the single day, as in "5 июля"; otherwise
        // `customDateRange` adds the year.
        val range = if (end.year == currentDay.year) dateRange(end, end, english)
            else customDateRange(end, end, currentDay, english)
        return if (english) "Period ended $range" else "Срок завершился $range"
    }

    /** "Начнётся через 3 дня" / "Starts in 3 days". */
    fun sheetStartsInLabel(daysUntil: Int, english: Boolean): String {
        // Values of 1 or less all read "tomorrow".
        val d = daysUntil.coerceAtLeast(1)
        if (d == 1) return if (english) "Starts tomorrow" else "Начнётся завтра"
        return if (english) "Starts in $d days" else "Начнётся через $d ${ruDaysWord(d)}"
    }

    /**
     * Подпись кнопки переноса цели: для прошедшей цели — на текущий период,
     * иначе — на следующий.
     *   carried=false: "Перенести на следующий месяц" / "Carry over to next month"
     *   carried=true:  "Перенесено на следующий месяц" / "Carried over to next month"
     */
    fun carryButtonLabel(period: String, isPast: Boolean, carried: Boolean, english: Boolean): String =
        if (english) {
            // Any period other than MONTH or YEAR, including unknown strings, is treated as a
            // week.
            val target = when (period) {
                "MONTH" -> if (isPast) "this month" else "next month"
                "YEAR" -> if (isPast) "this year" else "next year"
                else -> if (isPast) "this week" else "next week"
            }
            // `carried` only switches the verb; the target is picked from `period` and `isPast`
            // alone.
            if (carried) "Carried over to $target" else "Carry over to $target"
        } else {
            val target = when (period) {
                "MONTH" -> if (isPast) "этот месяц" else "следующий месяц"
                "YEAR" -> if (isPast) "этот год" else "следующий год"
                else -> if (isPast) "эту неделю" else "следующую неделю"
            }
            // Russian uses the accusative case after "на", hence "эту неделю" / "следующую
            // неделю".
            if (carried) "Перенесено на $target" else "Перенести на $target"
        }

    /**
     * Подзаголовок плитки периода в форме цели: неделя — диапазон текущей недели,
     * месяц — название месяца, год — число.
     */
    fun formPeriodTileSubtitle(period: String, currentDay: LocalDate, english: Boolean): String = when (period) {
        "WEEK" -> {
            // Takes the bounds of the week containing `currentDay` from
            // `GoalCalendar.standardPeriod`.
            val bounds = GoalCalendar.standardPeriod(currentDay, "WEEK")
            // English always uses `dateRange`. Russian shortens a same-month week to "8–14 июл.",
            // using the short month plus a dot, and falls back to `dateRange` otherwise.
            if (english) dateRange(bounds.start, bounds.end, english)
            else if (bounds.start.year == bounds.end.year && bounds.start.month == bounds.end.month)
                "${bounds.start.dayOfMonth}–${bounds.end.dayOfMonth} ${ruShortMonths[bounds.end.monthValue - 1]}."
            else dateRange(bounds.start, bounds.end, english)
        }
        "MONTH" -> monthName(currentDay, english)
        "YEAR" -> currentDay.year.toString()
        else -> ""
    }

    /**
     * Заголовок группы прошлых целей: ровно календарный месяц — его название
     * ("Август", "Август 2024" не в текущем году), ровно календарный год — число,
     * иначе — диапазон дат.
     */
    fun pastGroupTitle(period: String, start: LocalDate, end: LocalDate, currentDay: LocalDate, english: Boolean): String {
        // A MONTH goal gets a month-name title only when its dates match exactly the calendar
        // month that contains `start`.
        if (period == "MONTH") {
            // Bounds are computed from `start`, so a month goal running from the 8th to the 31st
            // does not match and falls through to a date range.
            val bounds = GoalCalendar.standardPeriod(start, "MONTH")
            if (start == bounds.start && end == bounds.end) {
                // Nominative names are lowercase, so the first letter is titlecased with the
                // language's own locale, as in "июль" → "Июль".
                val name = monthName(start, english).replaceFirstChar {
                    it.titlecase(if (english) enLocale else Locale.forLanguageTag("ru"))
                }
                // The year is appended only when the month is outside the current year.
                return if (start.year == currentDay.year) name else "$name ${start.year}"
            }
        }
        // A MONTH goal that failed the check above is not tested here because its period is not
        // "YEAR".
        if (period == "YEAR") {
            val bounds = GoalCalendar.standardPeriod(start, "YEAR")
            // A full calendar year is shown as just its number, with no "current year" check.
            if (start == bounds.start && end == bounds.end) return start.year.toString()
        }
        // Everything else, including WEEK goals and partial periods, falls back to
        // `customDateRange`.
        return customDateRange(start, end, currentDay, english)
    }

    /** Горизонт цели строчным словом: "месяц" / "month"; неизвестный — в нижнем регистре. */
    fun pastGroupHorizonLabel(period: String, english: Boolean): String = when (period) {
        "YEAR" -> if (english) "year" else "год"
        "MONTH" -> if (english) "month" else "месяц"
        "WEEK" -> if (english) "week" else "неделя"
        else -> period.lowercase(enLocale)
    }

    /**
     * Доля пройденного отрезка [start, end] на currentDay в пределах 0..1; текущий день
     * считается пройденным наполовину. Однодневный отрезок — 1, если он уже наступил, иначе 0.
     */
    fun customPeriodProgress(start: LocalDate, end: LocalDate, currentDay: LocalDate): Float {
        // Both ends count as whole days: a span from the 1st to the 10th gives 10.
        val totalDays = (ChronoUnit.DAYS.between(start, end) + 1).toFloat()
        // Also catches `end` before `start`, where the count is 0 or less, so the division below
        // never uses a non-positive total.
        if (totalDays <= 1f) {
            return if (currentDay >= start) 1f else 0f
        }
        // Example: 1st to 10th with the current day the 3rd gives (2 + 0.5) / 10 = 0.25. Days
        // before the start go negative and days after the end go past 1.
        val daysIn = (ChronoUnit.DAYS.between(start, currentDay).toFloat() + 0.5f) / totalDays
        // Clamping turns those out-of-range values into 0 before the start and 1 after the end.
        return daysIn.coerceIn(0f, 1f)
    }

    /** Черновик сообщения в чат для обсуждения цели; пустой текст цели заменяется на "мою цель" / "my goal". */
    fun chatDraftDiscussGoal(record: GoalRecord, currentDay: LocalDate, english: Boolean): String {
        // Dates and horizon use the same helpers as the past-goals list, so the message matches
        // what that list shows.
        val range = customDateRange(record.start, record.end, currentDay, english)
        val horizon = pastGroupHorizonLabel(record.period, english)
        // Text made only of whitespace also falls back to the default wording.
        val goalLabel = record.text.trim().ifEmpty { if (english) "my goal" else "мою цель" }
        return if (english) "Help me review and plan next steps for my goal \"$goalLabel\" ($horizon, $range)."
        else "Помоги оценить и выполнить цель «$goalLabel» ($horizon, $range)."
    }

    /**
     * A null or unknown period asks for weekly goals.
     */
    fun chatDraftFormulateGoals(period: String?, english: Boolean): String = when (period) {
        "MONTH" -> if (english) "Help me formulate realistic goals for this month."
            else "Помоги сформулировать реалистичные цели на этот месяц."
        "YEAR" -> if (english) "Help me formulate realistic goals for this year."
            else "Помоги сформулировать реалистичные цели на этот год."
        else -> if (english) "Help me formulate realistic goals for this week."
            else "Помоги сформулировать реалистичные цели на эту неделю."
    }

    /** Подпись статуса синхронизации цели; для "synced" подписи нет. */
    fun localStatusLabel(status: String, localOnly: Boolean, english: Boolean): String? = when (status) {
        "synced" -> null
        "conflict", "blocked", "retired" -> if (english) "needs review" else "требует сверки"
        else -> when {
            // `localOnly` is checked only for statuses that fall to this branch; "synced" and the
            // review statuses ignore it.
            localOnly && english -> "only on this phone"
            localOnly -> "только на этом телефоне"
            english -> "waiting to send"
            else -> "ждёт отправки"
        }
    }

    /**
     * Picks the Russian plural of "day" for a count.
     */
    private fun ruDaysWord(n: Int): String {
        // 11–14 always take "дней" whatever their last digit: 112 → "дней", but 22 → "дня" and 101
        // → "день".
        val mod100 = n % 100
        if (mod100 in 11..14) return "дней"
        return when (n % 10) {
            1 -> "день"
            2, 3, 4 -> "дня"
            else -> "дней"
        }
    }
}
