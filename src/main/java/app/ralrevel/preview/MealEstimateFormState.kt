package app.ralrevel.preview

import androidx.compose.runtime.saveable.Saver
import org.json.JSONObject

/** The estimate form session: the op it was opened for, the edits count last
 *  dispatched, plus the applied op and signature and/or the pending signature
 *  (with its edits snapshot). Both can be set at the same time. */
data class MealEstimateFormState(
  val op: String? = null,
  val dispatchEdits: Int = 0,
  val appliedOp: String? = null,
  val appliedSig: String? = null,
  val pendingSig: String? = null,
  val pendingEdits: Int? = null,
) {
  fun wire(): JSONObject = json(
    "op" to op,
    "dispatchEdits" to dispatchEdits,
    "appliedOp" to appliedOp,
    "appliedSig" to appliedSig,
    "pendingSig" to pendingSig,
    "pendingEdits" to pendingEdits,
  )
  companion object {
    // dispatchEdits is required, and getInt throws if it is missing. The pending fields become
    // null when absent or JSON null.
    fun read(b: JSONObject) = MealEstimateFormState(
      op = b.nullable("op"), dispatchEdits = b.getInt("dispatchEdits"),
      appliedOp = b.nullable("appliedOp"), appliedSig = b.nullable("appliedSig"),
      pendingSig = b.optString("pendingSig").takeIf { b.has("pendingSig") && !b.isNull("pendingSig") },
      pendingEdits = if (b.has("pendingEdits") && !b.isNull("pendingEdits")) b.getInt("pendingEdits") else null,
    )
    // Saves the state as one JSON string so rememberSaveable can keep it across recreation.
    // Restore parses it back through read.
    val Saver = Saver<MealEstimateFormState, String>(
      save = { v -> v.wire().canonical() },
      restore = { s -> read(JSONObject(s)) },
    )
  }
}
