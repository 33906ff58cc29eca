/*
 * Passes only the current estimate's id to mealEstimates.resend; any result is discarded.
 */
package app.ralrevel.preview

suspend fun resendMealEstimate(g: PreviewGraph, current: MealEstimateLocal) { g.mealEstimates.resend(current.id) }
