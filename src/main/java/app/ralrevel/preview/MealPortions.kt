/*
 * Merges a portion into the meal held by a meal editor and returns the edited value with that
 * meal. compose checks limits, then appends the portion's items, photos and estimates to the base
 * meal. It recomputes totals from all items when auto-summing applies, and otherwise adds base and
 * portion totals pairwise. selectors, totals and portionTotals share one order, so zip lines them
 * up.
 */
package app.ralrevel.preview

/** Добавление порции к черновику еды. */
object MealPortions {

    /** Порядок как у [totals]: калории, макросы и вес. */
    private val selectors: List<(AuthorFoodValue) -> Double?> = listOf(
        { it.calories }, { it.protein }, { it.fat }, { it.carbs }, { it.grams },
    )

    private fun totals(m: AuthorMealValue) = listOf(m.calories, m.protein, m.fat, m.carbs, m.portionGrams)

    /**
     * Sums the non-null values, but gives null when every value is null or the list is empty; for
     * example [null, 2.0, 3.0] gives 5.0 and [null, null] gives null.
     */
    private fun known(values: List<Double?>): Double? = values.filterNotNull().sum().takeIf { values.any { it != null } }

    /**
     * Null only when both sides are null; one null counts as 0, so add(null, 4.0) is 4.0.
     */
    private fun add(a: Double?, b: Double?): Double? = if (a == null && b == null) null else (a ?: 0.0) + (b ?: 0.0)

    /** Итоги, которые порция принесёт в еду. */
    fun portionTotals(p: AuthorMealValue): List<Double?> = if (p.totalsManual == true) {
        totals(p)
    } else {
        // Without manual totals, each total is summed over the items and stays null when no item
        // has that field.
        selectors.map { f -> known((p.items ?: emptyList()).map(f)) }
    }

    fun compose(current: AuthorEditor, portion: MealPortion): AuthorValue {
        require(current.source.kind == "meal") { "Добавлять порцию можно только к еде" }
        val p = portion.meal
        require((p.items ?: emptyList()).size <= 12) { "За один раз можно добавить до 12 позиций" }
        require((p.photos ?: emptyList()).size <= 3)
        require((p.estimates ?: emptyList()).size <= 1)
        // оценка в порции может быть только добавкой
        require((p.estimates ?: emptyList()).all { it.role == "addition" })
        require((p.items ?: emptyList()).isNotEmpty() || (p.photos ?: emptyList()).isNotEmpty() ||
            portion.text.isNotBlank() ||
            portionTotals(p).any { it != null },
        ) { "Порция пустая" }

        val base = current.value.meal ?: current.source.meal
            ?: AuthorMealValue(items = null, photos = null, totalsManual = null)
        // Items stay null only when the base had none and the portion adds none.
        val items = if (base.items == null && p.items.isNullOrEmpty()) null
            else (base.items ?: emptyList()) + (p.items ?: emptyList())
        val photos = if (base.photos == null && p.photos.isNullOrEmpty()) base.photos
            else (base.photos ?: emptyList()) + (p.photos ?: emptyList())
        val estimates = ((base.estimates ?: emptyList()) + (p.estimates ?: emptyList()))
            .takeIf { it.isNotEmpty() }
        val autoSum = base.totalsManual == false && p.totalsManual != true
        // авто-итоги считаем от склеенного списка позиций, а не сложением двух сумм
        val combined = if (autoSum && !items.isNullOrEmpty() && items.all { f -> selectors.all { it(f) != null } }) {
            AuthorNutrition.items(
                AuthorMealValue(items = items, photos = photos, totalsManual = false, estimates = estimates),
                items,
            )
        } else {
            // Otherwise each total is base plus portion through add, and the meal is built
            // positionally in totals order.
            val t = (totals(base) zip portionTotals(p)).map { (a, b) -> add(a, b) }
            AuthorMealValue(t[0], t[1], t[2], t[3], t[4], items, photos, true, estimates)
        }
        var merged = current.value
        val extra = portion.text.trim()
        if (extra.isNotEmpty()) {
            val previous = current.text?.takeIf { it.isNotBlank() }
            val (first, second, third) = merged
            // вместе с новым текстом четвёртый флаг сбрасывается
            merged = merged.copy(
                first, second, third, false,
                text = if (previous != null) "$previous\n\n$extra" else extra,
            )
        }
        // The meal is set on merged, so any text change made above is kept.
        return merged.copy(meal = combined)
    }
}
