/*
 * Mirrors one meal_estimate table row column for column, keeping raw storage types: title, text
 * and result as byte arrays, and seconds and nanos as separate numbers.
 */
package app.ralrevel.preview

data class MealEstimateRow(
  val id: String,
  val visit: String,
  val role: String,
  val language: String,
  val title: ByteArray,
  val text: ByteArray,
  val images: String,
  val input_sig: String,
  val status: String,
  val error: String?,
  val result: ByteArray?,
  val model: String?,
  val prompt_version: String?,
  val estimated_s: Long?,
  val estimated_n: Int?,
  val retry: Int,
  val process: String,
  val created_ms: Long,
  val updated_ms: Long,
)
