/*
 * Wraps another HealthSourcePort so every permission, token, read and change call reaches it only
 * while the lifecycle is at least RESUMED. The check runs once on entry, so a delegated call
 * already under way continues even if the lifecycle drops later.
 */
package app.ralrevel.preview

import androidx.lifecycle.Lifecycle
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class ForegroundHealthSource(
    private val source: HealthSourcePort,
    private val lifecycle: Lifecycle,
) : HealthSourcePort {
    // Cancels the calling coroutine unless the lifecycle is at least RESUMED.
    private suspend fun checkVisible() {
        // A caller already cancelled gets its own cancellation before the lifecycle is checked.
        coroutineContext.ensureActive()
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            // Being a cancellation, coroutine machinery treats this as stopping rather than
            // failure.
            throw CancellationException("health_foreground_stopped")
    }

    override suspend fun permitted(kind: String): Boolean {
        checkVisible()
        return source.permitted(kind)
    }

    override suspend fun token(kind: String): String? {
        checkVisible()
        return source.token(kind)
    }

    override suspend fun read(
        kind: String,
        start: Instant,
        end: Instant,
        page: String?,
    ): HealthPage {
        checkVisible()
        return source.read(kind, start, end, page)
    }

    override suspend fun changes(kind: String, page: String): HealthPage {
        checkVisible()
        return source.changes(kind, page)
    }
}
