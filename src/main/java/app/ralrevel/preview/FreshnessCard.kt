/*
 * Builds a freshness presentation for a story header and publishes it for a feedback context. load
 * takes the selection's context snapshot, reads the header and its view, and returns null if the
 * current context differs from the snapshot before or after those reads. refresh opens a publisher
 * ticket, reports a context snapshot taken on the IO dispatcher, then runs load there and
 * publishes the result. When load returns null it reports the latest context instead, and a
 * non-cancellation exception goes to fail.
 */
package app.ralrevel.preview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object FreshnessCard {
    fun shown(
        published: FreshnessPresentation?,
        current: FreshnessSelection,
    ): FreshnessPresentation? = published.takeIf { it?.selection == current }

    fun load(
        selection: FreshnessSelection,
        context: () -> FeedbackContext?,
        header: (FeedbackContext) -> StoryHeader?,
        view: (StoryHeader) -> FreshnessView,
    ): FreshnessPresentation? {
        val snapshot = selection.ctx ?: return null
        if (context() != snapshot) return null
        val storyHeader = header(snapshot)
        val loadedView = storyHeader?.let(view) ?: FreshnessView.None
        // The context is checked again after the header and view reads, so a context that changed
        // meanwhile yields null rather than a stale presentation.
        return if (context() == snapshot) {
            FreshnessPresentation(selection, storyHeader, loadedView)
        } else {
            null
        }
    }

    suspend fun refresh(
        publisher: FreshnessPublisher,
        period: String,
        start: String,
        context: () -> FeedbackContext?,
        header: (FeedbackContext) -> StoryHeader?,
        view: (StoryHeader) -> FreshnessView,
        io: CoroutineDispatcher = Dispatchers.IO,
    ): Boolean {
        val ticket = publisher.begin(period, start)
        // The header lambda stores into this, so fail can still report a header that was read
        // before a later step threw.
        var read: StoryHeader? = null
        return try {
            val snapshot = withContext(io) { context() }
            if (!publisher.context(ticket, snapshot) || snapshot == null) return false
            val next = withContext(io) {
                load(
                    FreshnessSelection(snapshot, period, start),
                    context = context,
                    header = {
                        read = header(it)
                        read
                    },
                    view = view,
                )
            }
            if (next == null) {
                publisher.context(ticket, withContext(io) { context() })
                false
            } else {
                publisher.publish(ticket, next)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than being reported through
            // fail.
            throw cause
        } catch (e: Exception) {
            publisher.fail(ticket, read)
            false
        }
    }
}
