/*
 * Turns the outcome of one sleep refresh into a single English or Russian message, with each
 * failure kind mapped to its own text.
 */
package app.ralrevel.preview

import androidx.lifecycle.Lifecycle
import java.time.Instant
import java.util.concurrent.CancellationException

// Reads sleep records for the range and publishes a status message; busy is cleared in every case.
suspend fun refreshSleepRecords(
    graph: PreviewGraph,
    from: Instant,
    to: Instant,
    lifecycle: Lifecycle,
    english: Boolean,
    result: (String?) -> Unit,
    busy: (Boolean) -> Unit,
) {
    try {
        val records = graph.collectors.refreshSleep(from, to, lifecycle)
        result(
            if (english) "Sleep records returned by Health Connect: $records"
            else "Health Connect вернул записей сна: $records")
    } catch (cancelled: CancellationException) {
        // Rethrown before the generic Exception handler, so cancellation stops the coroutine
        // instead of reporting a failure.
        throw cancelled
    } catch (_: SecurityException) {
        // A SecurityException gets a prompt to allow reading sleep.
        result(if (english) "Allow RalreVel to read sleep in Health Connect."
        else "Разрешите RalreVel читать сон в Health Connect.")
    } catch (error: CollectionNotAdmitted) {
        // The admission component supplies the text for a refused collection, so the english flag
        // is not applied here.
        result(graph.admission.message(error.reason))
    } catch (_: Exception) {
        result(if (english) "Could not finish reading sleep. Try again."
        else "Не удалось дочитать сон. Повторите обновление.")
    } finally {
        busy(false)
    }
}
