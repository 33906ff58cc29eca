/*
 * Runs retryMealEstimate on the IO dispatcher and suspends the caller until it finishes.
 */
package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun retryMealEstimateInIo(g: PreviewGraph, current: MealEstimateLocal) = withContext(Dispatchers.IO) { retryMealEstimate(g, current) }
