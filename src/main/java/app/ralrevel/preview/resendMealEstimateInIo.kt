/*
 * Runs resendMealEstimate on the IO dispatcher and suspends the caller until it finishes.
 */
package app.ralrevel.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resendMealEstimateInIo(g: PreviewGraph, current: MealEstimateLocal) = withContext(Dispatchers.IO) { resendMealEstimate(g, current) }
