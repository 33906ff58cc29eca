package app.ralrevel.preview

/** Reply reads: an unknown or foreign `state` is treated as absent. */
object DeletionReply {
  /**
   * not_executable is a reply state with no matching DeletionPhase.
   */
  private val STATES = setOf("admitted", "received", "accepted", "completed", "cancelled", "not_executable")

  fun state(value: Any?, op: String): String? {
    val map = value as? Map<*, *> ?: return null
    val state = map["state"] as? String ?: return null
    return state.takeIf {
      // Both kind and operationId must match, so a reply for another operation reads as absent.
      map["kind"] == "accountDeletion" && map["operationId"] == op && it in STATES
    }
  }

  /** `(admissionId,notAfter)` only from a real admission for this operation. */
  fun admission(value: Any?, op: String): Pair<String, String>? {
    if (state(value, op) != "admitted") return null
    // state() returned non-null only for a Map, so this cast cannot fail.
    val map = value as Map<*, *>
    val id = map["admissionId"] as? String ?: return null
    val due = map["notAfter"] as? String ?: return null
    return if (DeletionRules.uuid(id) && DeletionRules.time(due)) id to due else null
  }
}
