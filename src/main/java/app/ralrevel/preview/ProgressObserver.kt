package app.ralrevel.preview

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls a request's progress and stops once the provider has been reached,
// the request is gone (404), polling fails, or the scope is no longer active.
private const val ASSISTANT_PROGRESS_POLL_MS = 750L

internal class ProgressObserver(
    private val runtime: AssistantRuntime,
    private val id: String,
) {
    suspend fun observe(scope: CoroutineScope) {
        if (!scope.isActive) return
        // The first poll waits one interval rather than running at once.
        delay(ASSISTANT_PROGRESS_POLL_MS)
        while (true) {
            try {
                val transport = runtime.transport()
                if (transport != null) {
                    val progress = transport.request("/v1/assistant/requests/$id/progress", null)
                    if (progress != null) {
                        runtime.store.rememberProgress(id, progress)
                    }
                }
                // Checked even without a transport or new progress, so an earlier record still
                // ends polling.
                if (runtime.store.get(id)?.providerSentMs != null) return
            } catch (fault: HttpFault) {
                if (fault.status == 404) return
                // Any other status keeps polling.
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation propagates instead of being swallowed by the Exception
                // catch below.
                throw cancelled
            } catch (_: Exception) {
                // Any other failure ends observation without retrying.
                return
            }
            if (!scope.isActive) return
            delay(ASSISTANT_PROGRESS_POLL_MS)
        }
    }
}
