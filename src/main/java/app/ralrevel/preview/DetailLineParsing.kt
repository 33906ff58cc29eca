/*
 * Builds a protein/fat/carb summary from label/value detail rows and splits technical source rows
 * from core rows, with a pure check for offering onboarding. extractMealMacrosFromLines tries
 * three sources in order and returns the first with a positive total. First is the authorial
 * triple string, then the three separate gram rows, then a sum over "· " item rows. Item rows
 * inside an "Оценка еды" block are used only when no other item rows exist. The only shared state
 * is the read-only regex and label set.
 */
package app.ralrevel.preview

/**
 * Accepts a dot or comma decimal and flexible spacing around the slashes, e.g. "Б 12,5 / Ж 3 / У
 * 40".
 */
private val macroTripleRegex = Regex("Б\\s+([0-9]+(?:[.,][0-9]+)?)\\s*/\\s*Ж\\s+([0-9]+(?:[.,][0-9]+)?)\\s*/\\s*У\\s+([0-9]+(?:[.,][0-9]+)?)")

/**
 * Uses only the first match, so "Б 12,5 / Ж 3 / У 40" gives (12.5, 3.0, 40.0); a very long digit
 * run can parse to infinity, which the finite check rejects.
 */
private fun parseMacroTriple(text: String): Triple<Float, Float, Float>? {
    val m = macroTripleRegex.find(text) ?: return null
    val vals = m.groupValues
    val b = vals[1].replace(',', '.').toFloatOrNull() ?: return null
    val g = vals[2].replace(',', '.').toFloatOrNull() ?: return null
    val y = vals[3].replace(',', '.').toFloatOrNull() ?: return null
    if (!b.isFinite() || !g.isFinite() || !y.isFinite()) return null
    return Triple(b, g, y)
}

/**
 * Сводка Б/Ж/У по строкам detail: сначала «Авторское питание» вида «Б x / Ж y / У z», затем отдельные
 * строки «Белки, г» / «Жиры, г» / «Углеводы, г», затем сумма по строкам «· …» (строки после «Оценка еды»
 * используются, только если других нет, и дают неполную сводку).
 */
fun extractMealMacrosFromLines(lines: List<Pair<String, String>>): MealMacrosSummary? {
    // Only the first row with this label is read, and a triple summing to zero falls through to
    // the next source.
    val authorial = lines.firstOrNull { it.first == "Авторское питание" }?.second
    if (authorial != null) {
        parseMacroTriple(authorial)?.let { (b, g, u) ->
            if (b + g + u > 0f) return MealMacrosSummary(b, g, u, fromEstimateItems = false)
        }
    }

    // All three rows must parse, or this source is skipped.
    fun floatFromDetail(label: String): Float? =
        lines.firstOrNull { it.first == label }?.second?.replace(',', '.')?.toFloatOrNull()
    val fb = floatFromDetail("Белки, г")
    val fg = floatFromDetail("Жиры, г")
    val fy = floatFromDetail("Углеводы, г")
    if (fb != null && fg != null && fy != null && fb + fg + fy > 0f) {
        return MealMacrosSummary(fb, fg, fy, fromEstimateItems = false)
    }

    // Each "Оценка еды" row clears the estimate list, so only items from the last estimate block
    // survive.
    val mealFound = mutableListOf<Triple<Float, Float, Float>>()
    val ingFound = mutableListOf<Triple<Float, Float, Float>>()
    var inIngredients = false
    for ((k, v) in lines) {
        when {
            k == "Оценка еды" -> {
                inIngredients = true
                ingFound.clear()
            }
            k.startsWith("· ") -> {
                parseMacroTriple(v)?.let { triple ->
                    if (inIngredients) ingFound.add(triple) else mealFound.add(triple)
                }
            }
            // A "Состав" row leaves the estimate block open, so items after it still count as
            // estimates.
            k == "Состав" -> Unit
            // Любая другая строка завершает блок оценки
            else -> inIngredients = false
        }
    }
    val triples = when {
        mealFound.isNotEmpty() -> mealFound
        ingFound.isNotEmpty() -> ingFound
        else -> return null
    }
    // This is true only when the sum comes from estimate items.
    val incomplete = mealFound.isEmpty()
    // Rows (10, 5, 20) and (2, 1, 3) sum to (12, 6, 23); the sum is taken in Double and then
    // narrowed.
    val sb = triples.sumOf { it.first.toDouble() }.toFloat()
    val sg = triples.sumOf { it.second.toDouble() }.toFloat()
    val sy = triples.sumOf { it.third.toDouble() }.toFloat()
    if (sb + sg + sy <= 0f) return null
    return MealMacrosSummary(sb, sg, sy, fromEstimateItems = incomplete)
}

private val technicalSourceDetailLabels = setOf(
    "Название источника",
    "Источник",
    "ID источника",
    "Исходный ID RalreVel",
    "Версия источника",
    "Исходная редакция",
    "Удалено источником",
    "Скрыто автором",
    "Изменено источником",
    "Client record ID источника",
    "Способ записи источника",
    "Устройство источника",
    "Исходный ID запланированной тренировки",
    "ID тренировки источника",
)

/**
 * Labels must match exactly, and both lists keep their input order.
 */
fun partitionCoreDetailLines(lines: List<Pair<String, String>>): Pair<List<Pair<String, String>>, List<Pair<String, String>>> {
    val core = mutableListOf<Pair<String, String>>()
    val tech = mutableListOf<Pair<String, String>>()
    lines.forEach { pair ->
        if (pair.first in technicalSourceDetailLabels) {
            tech.add(pair)
        } else {
            core.add(pair)
        }
    }
    return core to tech
}

/**
 * Автоматический онбординг предлагаем, только если он разрешён, нет причины отложить его,
 * профиль ещё не заполнен и пользователь не закрывал форму локально.
 */
fun shouldOfferColdStartOnboarding(
    allowedByModeOrHydrated: Boolean,
    holdReason: String?,
    profileOnboardingDone: Boolean,
    locallyDismissed: Boolean,
): Boolean = allowedByModeOrHydrated &&
    holdReason == null &&
    !profileOnboardingDone &&
    !locallyDismissed
