/*
 * Decides what a story's freshness indicator shows and which server check to run next, and reads
 * each server reply. view and plan work from the same cached entry, replica head and pending
 * count. plan answers with a full check, an incremental check from a known head, a delayed check
 * or nothing. step turns a reply into a next page, a final verdict or a rejection.
 */
package app.ralrevel.preview

internal object StoryFreshnessModel {
  const val PAGE = 62
  const val SPACING_MS = 60_000L
  // Continuation token handed back by the server while a check is still running.
  private val CARRY = Regex("""^(0|[1-9][0-9]{0,4})\.[0-2]\.(0|[1-9][0-9]{0,4})$""")
  /**
   * When from is positive, head and carry must be non-null or checkNotNull throws; a first page
   * (from 0) sends neither.
   */
  fun path(key: FreshnessKey, from: Int, head: Long?, carry: String? = null): String =
    "/v1/reports/stories/${key.report}/freshness?rev=${key.rev}" +
      if (from > 0) "&from=$from&head=${checkNotNull(head)}&carry=${checkNotNull(carry)}" else ""
  fun sincePath(key: FreshnessKey, head: Long): String =
    "/v1/reports/stories/${key.report}/freshness?rev=${key.rev}&since=$head"

  /**
   * Head 40 is valid against replica 40 but not against 41.
   */
  fun valid(v: FreshnessVerdict, replicaHead: Long): Boolean = v.head >= replicaHead

  fun view(e: FreshnessEntry?, replicaHead: Long, pending: Long): FreshnessView {
    val v = e?.verdict
    // Unavailable for any reason except day_budget overrides everything else; day_budget falls
    // through so it can be rechecked.
    if (v != null && v.state == "unavailable" && v.reason != "day_budget") return FreshnessView.Unavailable(v.reason!!)
    if (pending > 0L) return FreshnessView.WaitingSync
    if (e?.running == true) return FreshnessView.Checking(e.checked, e.total)
    return when {
      v == null || e?.needsFull == true || !valid(v, replicaHead) -> when {
        e?.failed == true -> FreshnessView.Failed
        else -> FreshnessView.Checking(0, 0)
      }
      v.state == "current" -> FreshnessView.Current
      v.state == "changed" -> FreshnessView.Changed(v.changed == "previous")
      else -> FreshnessView.Unavailable(v.reason ?: "day_budget")
    }
  }

  fun plan(e: FreshnessEntry?, replicaHead: Long, pending: Long, nowMs: Long, explicit: Boolean): FreshnessPlan {
    // Same precedence as view, so even an explicit request is ignored during sync, a running check
    // or hard unavailability.
    if (pending > 0L || e?.running == true) return FreshnessPlan.Idle
    val v = e?.verdict
    if (v != null && v.state == "unavailable" && v.reason != "day_budget") return FreshnessPlan.Idle
    if (explicit) return FreshnessPlan.Full
    if (
      v == null ||
      e?.needsFull == true
    ) return planSpaced(e, nowMs)
    if (valid(v, replicaHead)) return FreshnessPlan.Idle
    // A stale current or changed verdict is refreshed from its own head; other stale states need a
    // spaced full check.
    return if (e?.failed == true) planSpaced(e, nowMs)
    else if (v.state == "current" || v.state == "changed") FreshnessPlan.Since(v.head)
    else planSpaced(e, nowMs)
  }

  // Waits until SPACING_MS have passed since the last finished run before asking for a full check.
  private fun planSpaced(e: FreshnessEntry?, nowMs: Long): FreshnessPlan =
    if (e != null && nowMs < e.finishedMs + SPACING_MS) FreshnessPlan.Later(e.finishedMs + SPACING_MS)
    else FreshnessPlan.Full

  fun step(key: FreshnessKey, r: FreshnessResponse, since: Boolean): Step {
    // Replies for another report or revision are dropped before their state is read.
    if (r.report != key.report || r.rev != key.rev) return Step.Reject
    val h = r.head
    return when (r.state) {
      "unchanged" -> if (since && h != null) Step.Unchanged(h) else Step.Reject
      "unavailable" -> Step.Done(FreshnessVerdict("unavailable", r.reason ?: "no_basis", null, h ?: 0L))
      "current", "changed" ->
        if (!since && h != null) {
          // Current counts only when every item was checked; changed is accepted at any progress.
          if (r.state != "current" || r.checked == r.total) Step.Done(FreshnessVerdict(r.state, null, r.changed, h))
          else Step.Reject
        } else Step.Reject
      "checking" ->
        when {
          h == null -> Step.Reject
          since -> Step.NeedsFull
          // Paging needs progress strictly between 0 and total plus a well-formed carry, e.g. 62
          // of 200.
          r.checked in 1 until r.total && r.carry != null && CARRY.matches(r.carry!!) -> Step.Next(r.checked, h, r.carry!!)
          else -> Step.Reject
        }
      else -> Step.Reject
    }
  }

  sealed interface Step {
    data class Unchanged(val head: Long) : Step
    data class Next(val from: Int, val head: Long, val carry: String) : Step
    data class Done(val verdict: FreshnessVerdict) : Step
    data object NeedsFull : Step
    data object Reject : Step
  }
}
