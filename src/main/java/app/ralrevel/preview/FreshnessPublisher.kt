package app.ralrevel.preview

/**
 * The freshness-facts owner: holds the epoch and the published state
 * ([context], [presented]); every write is one transition under one
 * lock. Outcomes lead with [current] — a stale [Ticket] makes no
 * transition. [onContext] is called only when the published context
 * changes, and [present] notifies [onPresented] only on real change.
 */
internal class FreshnessPublisher(
    private val onContext: (FeedbackContext?) -> Unit = {},
    private val onPresented: (FreshnessPresentation?) -> Unit = {},
) {
    /** [period]/[start] are the generation; the epoch is the outcome
     *  gate underneath. */
    internal class Ticket internal constructor(
        internal val epoch: Long,
        val period: String,
        val start: String,
    )

    /** The feedback target currently published (null = none). */
    var context: FeedbackContext? = null
        private set

    /** The presentation currently shown; changed only through
     *  [begin], [context], [publish] and [fail]. */
    var presented: FreshnessPresentation? = null
        private set

    /** Advances on every [begin]; tickets from an older epoch are
     *  stale. */
    private var epoch = 0L
    /** The scope last begun. */
    private var period: String? = null
    private var start: String? = null

    /** Publishes [p] only when it differs from what is shown. */
    private fun present(p: FreshnessPresentation?) {
        // Data-class equality, so an equal rebuilt presentation fires no callback.
        if (presented != p) {
            presented = p
            onPresented(p)
        }
    }

    /** Starts a new epoch and returns its ticket; the scope pair is
     *  written atomically, and a changed scope drops the shown
     *  presentation. */
    @Synchronized
    fun begin(period: String, start: String): Ticket {
        // Bumped even for an unchanged scope, so every ticket issued earlier goes stale.
        epoch++
        if (this.period != period || this.start != start) {
            this.period = period
            this.start = start
            // Cleared before the new ticket is returned, so no old-scope result stays visible
            // during the new check.
            present(null)
        }
        return Ticket(epoch, period, start)
    }

    /** True iff no [begin] happened since [t] was issued and the live
     *  scope is still [t]'s. */
    @Synchronized
    fun current(t: Ticket) = t.epoch == epoch && t.period == period && t.start == start

    /** Accepts the observed feedback target for a current ticket; a
     *  shown presentation for another target is dropped. */
    @Synchronized
    fun context(t: Ticket, ctx: FeedbackContext?): Boolean {
        if (!current(t)) return false
        if (context != ctx) {
            context = ctx
            onContext(ctx)
        }
        // Runs even when the context is unchanged, so a presentation for an earlier target never
        // survives a context report.
        if (presented?.selection?.ctx != ctx) present(null)
        return true
    }

    /** Shows [result] iff [t] is current and [result]'s selection is
     *  the published context with [t]'s scope. */
    @Synchronized
    fun publish(t: Ticket, result: FreshnessPresentation): Boolean {
        if (!current(t)) return false
        // A current ticket is not enough: the result must name the published context and the
        // ticket's period and start, and nothing publishes without a context.
        if (context == null || result.selection != FreshnessSelection(context, t.period, t.start))
            return false
        present(result)
        return true
    }

    /** Marks [t]'s scope as failed, using [failedHeader] or else the
     *  header already shown for that same scope. Without a context or
     *  a header the presentation is cleared. */
    @Synchronized
    fun fail(t: Ticket, failedHeader: StoryHeader?): Boolean {
        if (!current(t)) return false
        val dying = FreshnessSelection(context, t.period, t.start)
        val p = presented
        // The shown header is reused only when its selection equals the failing one, same context
        // included.
        val more = if (p?.selection == dying) p else null
        val myHeader = failedHeader ?: more?.header
        present(
            if (context != null && myHeader != null)
                FreshnessPresentation(dying, myHeader, FreshnessView.Failed)
            else null)
        return true
    }
}
