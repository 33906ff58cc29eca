package app.ralrevel.preview

/** Макросы одного приёма пищи. */
data class MealMacrosSummary(
    val protein: Float,
    val fat: Float,
    val carbs: Float,
    val fromEstimateItems: Boolean = false,
)
