package app.ralrevel.preview

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * One local meal estimate request: its inputs, its status and the result of the last completed
 * estimate.
 */
data class MealEstimateLocal(
  val id: String,
  val visit: String,
  val role: String,
  val language: String,
  val title: String,
  val text: String,
  val images: JSONArray,
  val inputSig: String,
  val status: String,
  val error: String?,
  val result: JSONObject?,
  val model: String?,
  val promptVersion: String?,
  val estimatedAt: Instant?,
  /** Explicit retry requested. */
  val retry: Boolean,
  val process: String,
  val createdMs: Long,
) {
  /** A completed run can still recognize no food; only a recognized estimate yields an [entry]. */
  val recognized: Boolean get() = result?.optBoolean("recognized") == true

  /** The authoring estimate of a completed, recognized run, or null otherwise. */
  fun entry(): AuthorEstimateValue? {
    // Only a completed run that recognized food yields an entry; a recognized flag also implies
    // that result is non-null.
    if (status != "completed" || !recognized) return null
    // A completed, recognized row must carry model, prompt version and time; a missing one throws
    // IllegalStateException.
    val model = checkNotNull(model)
    val promptVersion = checkNotNull(promptVersion)
    val estimatedAt = checkNotNull(estimatedAt)
    val result = result!!
    val title = result.getString("title")
    val types = result.getJSONArray("items").objects()
      .mapIndexed { index, value ->
        val item = AuthorFoodValue.read(value)
        // foodTypes is matched to items by index; a missing array, a shorter array or a blank
        // entry leaves that item's type null.
        item.copy(foodType = result.optJSONArray("foodTypes")?.optString(index)?.takeUnless(String::isBlank))
      }
    return AuthorEstimateValue(
      requestId = id,
      role = role,
      model = model,
      promptVersion = promptVersion,
      estimatedAt = estimatedAt,
      title = title,
      items = types,
    )
  }

  val active: Boolean get() = status in MealEstimateStore.ACTIVE
}
