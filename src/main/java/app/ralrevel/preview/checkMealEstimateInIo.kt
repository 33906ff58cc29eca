/*
 * Runs checkMealEstimate on the IO dispatcher and suspends the caller until it finishes.
 */
package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkMealEstimateInIo(g: PreviewGraph, current: MealEstimateLocal) = withContext(Dispatchers.IO) { checkMealEstimate(g, current) }
