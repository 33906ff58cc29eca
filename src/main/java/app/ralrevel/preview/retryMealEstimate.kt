/*
 * Passes only the current estimate's id to mealEstimates.retry; any result is discarded.
 */
package app.ralrevel.preview

suspend fun retryMealEstimate(g: PreviewGraph, current: MealEstimateLocal) { g.mealEstimates.retry(current.id) }
