/*
 * Names the phases a deletion record passes through and groups them into sets.
 */
package app.ralrevel.preview

/** Record-local deletion phases. */
object DeletionPhase {
  const val PREPARED = "prepared"
  const val ADMITTED = "admitted"
  const val CONFIRMING = "confirming"
  const val RECEIVED = "received"
  const val ACCEPTED = "accepted"
  const val COMPLETED = "completed"
  const val CANCELLING = "cancelling"
  const val CANCELLED = "cancelled"

  /**
   * ALL holds each of the eight phases.
   */
  val ALL = setOf(PREPARED, ADMITTED, CONFIRMING, RECEIVED, ACCEPTED, COMPLETED, CANCELLING, CANCELLED)
  /**
   * CANCELLING still counts as pending, while ACCEPTED counts as deleted but not as cleared.
   */
  val PENDING = setOf(PREPARED, ADMITTED, CONFIRMING, RECEIVED, CANCELLING)
  val DELETED = setOf(ACCEPTED, COMPLETED)

  /** Finished phases, completed or cancelled. */
  val CLEARED = setOf(COMPLETED, CANCELLED)
}
