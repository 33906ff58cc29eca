/*
 * Translates Russian detail labels and their values into English for preview display, and returns
 * the input unchanged when English is off. label tries an exact lookup first, then a source-stage
 * prefix whose remainder is translated recursively, then the numbered regex patterns, and finally
 * falls back to the original text. value rewrites only values tied to particular labels. Callers
 * therefore pass the untranslated Russian label alongside each value.
 */
package app.ralrevel.preview

object DetailLabels {
    /**
     * Keys must match the Russian text exactly, including case and punctuation, because no
     * trimming or normalisation is applied before lookup.
     */
    private val exact = mapOf(
        "Описание плана" to "Plan description",
        "Описание календаря" to "Calendar description",
        "Название источника" to "Source title",
        "Время источника" to "Source time",
        "Источник" to "Source",
        "ID источника" to "Source ID",
        "Исходный ID RalreVel" to "Original RalreVel ID",
        "Версия источника" to "Source version",
        "Исходная редакция" to "Original revision",
        "Client record ID источника" to "Source client record ID",
        "Способ записи источника" to "Source recording method",
        "Устройство источника" to "Source device",
        "Удалено источником" to "Deleted by source",
        "Скрыто автором" to "Hidden by author",
        "Изменено источником" to "Changed by source",
        "Авторское расстояние / калории" to "Author distance / calories",
        "Окно отображения стадий" to "Stage display window",
        "Покрытие стадиями" to "Stage coverage",
        "Стадии" to "Stages",
        "По плану" to "Planned",
        "Исходный ID запланированной тренировки" to "Original planned workout ID",
        "Маршрут источника" to "Source route",
        "Точка маршрута" to "Route point",
        "Темп" to "Pace",
        "ID тренировки источника" to "Source workout ID",
        "Блоков" to "Blocks",
        "Время плана" to "Plan time",
        "Выполнение" to "Completion",
        "Запись" to "Record",
        "Не указано источником" to "Not provided by source",
        "Приём пищи (источник)" to "Meal (source)",
        "Структура плана" to "Plan structure",
        "Тип практики" to "Practice type",
        "Тип тренировки по плану" to "Planned workout type",
        "Авторский состав" to "Author composition",
        "Авторское питание" to "Author nutrition",
        "Расстояние / калории" to "Distance / calories",
        "Тип тренировки" to "Workout type",
        "Расстояние по измерениям" to "Distance from measurements",
        "Неизвестная стадия" to "Unknown stage",
        "Бодрствование" to "Awake",
        "Сон без детализации" to "Sleep without stages",
        "Вне постели" to "Out of bed",
        "Лёгкий сон" to "Light sleep",
        "Глубокий сон" to "Deep sleep",
        "REM" to "REM",
        "Бодрствование в постели" to "Awake in bed"
    )

    /**
     * Pairs are tried in list order and the first full match wins. $1 carries the captured number,
     * so "Шаг 2.3" becomes "Step 2.3". Step patterns require a dotted number, so "Шаг 2" stays in
     * Russian.
     */
    private val patterns = listOf(
        Regex("^Сегмент (\\d+)$") to "Segment $1",
        Regex("^Блок (\\d+)$") to "Block $1",
        Regex("^Шаг (\\d+\\.\\d+)$") to "Step $1",
        Regex("^Ориентир шага (\\d+\\.\\d+)$") to "Step target $1",
        Regex("^Стадия (\\d+)$") to "Stage $1"
    )

    /**
     * Every value that the checks in value admit before calling getValue is a key here, so these
     * lookups find an entry.
     */
    private val values = mapOf(
        "Да" to "Yes",
        "Нет" to "No",
        "Доступен" to "Available",
        "Нет данных" to "No data",
        "Источник требует отдельного разрешения" to "The source requires a separate permission",
        "Нет сохранённых стадий" to "No stored stages",
        "не связана с планом" to "not linked to a plan",
        "план не найден в дневнике" to "plan not found in the diary",
        "момент" to "instant"
    )

    fun label(ru: String, english: Boolean): String {
        if (!english) return ru
        exact[ru]?.let { return it }
        // The prefix check runs only after the exact lookup misses. "Стадия источника · Глубокий
        // сон" yields "Source stage · Deep sleep". An unknown remainder stays in Russian after the
        // English prefix.
        if (ru.startsWith("Стадия источника · ")) {
            return "Source stage · ${label(ru.removePrefix("Стадия источника · "), true)}"
        }
        patterns.forEach { (pattern, replacement) ->
            if (pattern.matches(ru)) return pattern.replace(ru, replacement)
        }
        return ru
    }

    /**
     * label must be the original Russian label, since each rewrite is selected by comparing it to
     * Russian text.
     */
    fun value(label: String, value: String, english: Boolean): String {
        if (!english) return value
        // Yes/No is translated only under these two labels, so "Да" under any other label is
        // returned as is.
        if (label in setOf(
                "Скрыто автором",
                "Удалено источником"
            ) && value in setOf("Да", "Нет")
        )return values.getValue(value)
        if (label == "По плану" && value in setOf(
                "не связана с планом",
                "план не найден в дневнике"
            )
        )return values.getValue(value)
        if (label == "Маршрут источника" && value in setOf(
                "Доступен",
                "Нет данных",
                "Источник требует отдельного разрешения"
            )
        )return values.getValue(value)
        if (label == "Стадии" && value == "Нет сохранённых стадий") return values.getValue(value)
        if (label == "Темп") {
            // The replacements match substrings, so the numbers and any unrecognised wording stay
            // untouched and only the known fragments are swapped.
            return value.replace(" /км", " /km").replace("по авторскому расстоянию", "from the author's distance").replace("по записи тренировки", "from the workout record").replace("по измерениям источника", "from source measurements").replace("по маршруту источника", "from the source route")
        }
        if (label == "Расстояние по измерениям") {
            mapOf(
                "нет записей DISTANCE источника" to "no source DISTANCE records",
                "запись выходит за допуск ±60 с" to "record extends beyond ±60 s tolerance",
                "перекрывающиеся измерения" to "overlapping measurements",
                "пересечение с другой тренировкой источника" to "overlaps another workout from this source",
                "превышен предел 2000 записей" to "exceeded 2000-record limit",
                "действует авторская правка" to "author override is active",
                "в записи тренировки уже указано расстояние" to "distance is already saved on the workout"
            )[value]?.let { return it }
            // For example, "12.5 м, 3 записи" becomes "12.5 m, 3 records". The amount in group 1
            // is copied verbatim, and all three Russian plural endings are accepted.
            val match = Regex("^(.+) м, (\\d+) запис(?:ь|и|ей)$").matchEntire(value)
            if (match != null) {
                // If the digits overflow Int, toIntOrNull yields null and the count falls back to
                // 0, which prints as "0 records".
                val count = match.groupValues[2].toIntOrNull() ?: 0
                val word = if (count == 1) "record" else "records"
                return "${match.groupValues[1]} m, $count $word"
            }
        }
        // Any value not handled above, including distance text that fails the pattern, is returned
        // untranslated.
        return value
    }
}
