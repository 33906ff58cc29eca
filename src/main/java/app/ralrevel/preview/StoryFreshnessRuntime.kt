package app.ralrevel.preview

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps one freshness entry and at most one live reconcile job per key. The default scope uses a
 * SupervisorJob, so one failed job does not cancel the others.
 */
class StoryFreshnessRuntime(
    private val context: () -> FeedbackContext?,
    private val replicaHead: () -> Long,
    private val pending: () -> Long,
    private val call: (FeedbackContext, String) -> FreshnessResponse,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
  // Latest freshness state per key
  private val entries = ConcurrentHashMap<FreshnessKey, FreshnessEntry>()
  // Reconcile job per key; written under the launch lock
  private val jobs = ConcurrentHashMap<FreshnessKey, Job>()

  /** Latest entry for a key. */
  fun entry(key: FreshnessKey): FreshnessEntry? = entries[key]

  /** The reconcile job for a key, if any. */
  fun job(key: FreshnessKey): Job? = jobs[key]

  /** The freshness key for a header at its shown revision, or null when
   *  there is no header, the header is a preparation, or there is no
   *  context. */
  fun key(header: StoryHeader?): FreshnessKey? {
    if (header == null) return null
    if (StoryPreparationView.isPreparation(header.status)) return null
    return FreshnessKey(context() ?: return null, header.id, header.rev)
  }

  /** Only a readable story is reconciled. */
  private fun eligible(header: StoryHeader): Boolean = header.status == "readable"

  /** Observe a header: launch a reconcile when the model's plan asks for
   *  one and return the current view. A live job per key is never
   *  launched again. */
  fun observe(header: StoryHeader?): FreshnessView = drive(header, explicit = false)

  /** Explicit recheck: plans as an explicit request. */
  fun recheck(header: StoryHeader?): FreshnessView = drive(header, explicit = true)

  private fun drive(header: StoryHeader?, explicit: Boolean): FreshnessView {
    val key = key(header) ?: return FreshnessView.None
    // key returns null for a null header, so header is non-null here.
    val item = header!!
    if (!eligible(item)) return FreshnessView.Unavailable("document")
    val qd = pending()
    val head = replicaHead()
    // Context changed since the key was made: launch nothing for the old one.
    if (context() != key.ctx) return FreshnessView.None
    val plan = StoryFreshnessModel.plan(entries[key], head, qd, clock(), explicit)
    if (plan is FreshnessPlan.Since || plan is FreshnessPlan.Full) launch(key, plan)
    // Entries are read again so the view includes what launch just set. Head and pending are the
    // same snapshot the plan used.
    return StoryFreshnessModel.view(entries[key], head, qd)
  }

  private fun update(key: FreshnessKey, f: (FreshnessEntry) -> FreshnessEntry) {
    // compute applies f atomically per key. A missing entry starts from FreshnessEntry().
    entries.compute(key) { _, old -> f(old ?: FreshnessEntry()) }
  }

  @Synchronized
  private fun launch(key: FreshnessKey, plan: FreshnessPlan) {
    // The check and the put happen under one lock, so two callers can't both launch for the same
    // key.
    if (jobs[key]?.isActive == true) return // one live reconcile per key
    // The reset is written before the coroutine starts, so it can't overwrite the job's own
    // progress. The view returned by drive already shows running.
    update(key) { it.copy(running = true, checked = 0, total = 0, failed = false) }
    jobs[key] = scope.launch { run(key, plan) }
  }

  private fun run(key: FreshnessKey, plan: FreshnessPlan) {
    // A full pass always stamps its finish; a since pass only when it settles or fails
    var settled = plan !is FreshnessPlan.Since
    try {
      if (plan is FreshnessPlan.Since) {
        when (val s = StoryFreshnessModel.step(key, call(key.ctx, StoryFreshnessModel.sincePath(key, plan.head)), since = true)) {
          // The verdict's head only moves forward.
          is StoryFreshnessModel.Step.Unchanged -> update(key) { e ->
            val verdict = e.verdict
            e.copy(
                verdict = verdict?.copy(head = max(verdict.head, s.head)),
                needsFull = false,
            )
          }
          // The delta can't settle this; a full pass is needed.
          is StoryFreshnessModel.Step.NeedsFull -> update(key) { it.copy(needsFull = true) }
          is StoryFreshnessModel.Step.Done -> {
            // Only Done settles a since pass. Unchanged and NeedsFull leave finishedMs as it was
            // unless the pass failed.
            settled = true
            update(key) { it.copy(verdict = s.verdict, needsFull = false) }
          }
          // Any other step marks the pass failed.
          else -> update(key) { it.copy(failed = true) }
        }
      } else {
        // Full: page through from the start, bounded by the first page's total.
        var from = 0
        var head: Long? = null
        // Head and cursor are null for the first page. Each Next step supplies them for the
        // following request.
        var cursor: String? = null
        var pages = Int.MAX_VALUE
        page@ while (true) {
          val resp = call(key.ctx, StoryFreshnessModel.path(key, from, head, cursor))
          when (val s = StoryFreshnessModel.step(key, resp, since = false)) {
            is StoryFreshnessModel.Step.Next -> {
              // Page budget, fixed by the first page and counted down from there. For total 100,
              // (100 + 61) / 62 = 2, so 2 * 3 + 3 = 9 pages. A total of 0 still allows 3.
              if (pages == Int.MAX_VALUE) pages = (resp.total + 61) / 62 * 3 + 3 // from the first page
              update(key) { it.copy(checked = resp.checked, total = resp.total) }
              from = s.from; head = s.head; cursor = s.carry
              // When the budget runs out, the pass fails instead of paging without end.
              if (--pages <= 0) { update(key) { it.copy(failed = true) }; break@page }
            }
            is StoryFreshnessModel.Step.Done -> {
              // A consumed full window clears a recorded delta gap.
              update(key) { it.copy(verdict = s.verdict, needsFull = false) }
              break@page
            }
            // Any other step marks the pass failed.
            else -> { update(key) { it.copy(failed = true) }; break@page }
          }
        }
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the job ends as cancelled. The finally block still clears
      // running, and a full pass still stamps its finish.
      throw e
    } catch (_: DispatchContextChanged) {
      // A failed pass keeps the last verdict; it just did not settle.
      update(key) { it.copy(failed = true) }
    } catch (_: HttpFault) {
      update(key) { it.copy(failed = true) }
    } catch (_: IOException) {
      update(key) { it.copy(failed = true) }
    } catch (_: RuntimeException) {
      update(key) { it.copy(failed = true) }
    } finally {
      val now = clock()
      update(key) {
        it.copy(
            running = false,
            // An interrupted pass keeps a stale stamp instead of declaring
            // it clean
            finishedMs = if (settled || it.failed) now else it.finishedMs,
        )
      }
    }
  }
}
