package app.ralrevel.preview

/** Чистые функции массы и итогов. */
internal object AuthorNutrition {
    /**
     * Задаёт массу порции; если прежняя масса известна и положительна,
     * остальные величины пересчитываются пропорционально.
     */
    fun mass(food: AuthorFoodValue, grams: Double?): AuthorFoodValue {
        require(grams == null || (grams.isFinite() && grams >= 0))
        // Clearing or repeating the mass changes nothing else.
        if (grams == null || grams == food.grams) {
            return food.copy(grams = grams)
        }
        // Example: 200 g → 300 g gives a factor of 1.5, so 100 kcal becomes 150. When the previous
        // mass is unknown or zero, the factor is null and all derived values are cleared.
        val scale = food.grams?.takeIf { it > 0 }?.let { previous -> grams / previous }
        return food.copy(
            grams = grams,
            gramsMin = food.gramsMin.scale(scale),
            gramsMax = food.gramsMax.scale(scale),
            calories = food.calories.scale(scale),
            protein = food.protein.scale(scale),
            fat = food.fat.scale(scale),
            carbs = food.carbs.scale(scale),
        )
    }

    /** Заменяет продукты; итоги пересчитываются только при totalsManual == false. */
    fun items(meal: AuthorMealValue, items: List<AuthorFoodValue>?): AuthorMealValue {
        val updated = meal.copy(items = items)
        // Both true and null keep the stored totals; only an explicit false recomputes them.
        if (meal.totalsManual != false) return updated
        return updated.copy(
            calories = items.total { it.calories },
            protein = items.total { it.protein },
            fat = items.total { it.fat },
            carbs = items.total { it.carbs },
            portionGrams = items.total { it.grams },
        )
    }

    private fun Double?.scale(factor: Double?): Double? =
        if (this == null || factor == null) null else (this * factor).also {
            require(it.isFinite())
        }

    // Сумма известна, только если список не пуст и у каждого продукта есть значение.
    private fun List<AuthorFoodValue>?.total(selector: (AuthorFoodValue) -> Double?): Double? {
        // A null or empty list gives null, not zero.
        if (isNullOrEmpty()) return null
        val values = map(selector)
        return if (values.any { it == null }) null
            else values.sumOf { it!! }.also { require(it.isFinite()) }
    }
}
