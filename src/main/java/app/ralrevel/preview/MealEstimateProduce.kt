package app.ralrevel.preview

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Binds the produced state to the visit's current estimate operation, read off the main thread.
 */
suspend fun ProduceStateScope<MealEstimateLocal?>.mealEstimateProduce(
  g: PreviewGraph,
  visit: String,
  form: MealEstimateFormState,
) {
  // The lookup runs on the IO dispatcher; value is set only after it returns.
  value = withContext(Dispatchers.IO) { g.mealEstimates.bound(visit, form.op) }
}
