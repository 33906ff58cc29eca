/*
 * Passes only the current estimate's id to the mealEstimates check call.
 */
package app.ralrevel.preview

suspend fun checkMealEstimate(g: PreviewGraph, current: MealEstimateLocal) { g.mealEstimates.check(current.id) }
