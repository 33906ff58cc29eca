/*
 * Helpers that run device-link work on the IO dispatcher and publish the results into shared
 * Compose state holders. pairPart approves a pairing, clears pending and pasted, then calls
 * reload, which fetches the device list in a coroutine of its own. Both report failures as
 * message(e) in error and rethrow cancellation.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Any failure while loading the settings yields null instead of an error.
internal suspend fun loadSettingsOrNull(graph: PreviewGraph): SettingsEditor? = runCatching { graph.settings.load() }.getOrNull()

/**
 * Only pair.first and the writer from graph.intentWriter() reach approve, and the returned
 * JSONObject is dropped by pairPart.
 */
private suspend fun approvePairing(graph: PreviewGraph, pair: Pair<PairingPayload, JSONObject>): JSONObject = graph.link.approve(pair.first, graph.intentWriter())

private suspend fun fetchDevices(graph: PreviewGraph): List<JSONObject> = graph.link.devices()

internal fun reload(
    scope: CoroutineScope,
    graph: PreviewGraph,
    devices: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) {
    // Returns at once, and devices keeps its old list if the fetch fails.
    scope.launch {
        try {
            devices.value = withContext(Dispatchers.IO) { fetchDevices(graph) }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled scope is not shown as an error.
            throw e
        } catch (e: Exception) {
            error.value = message(e)
        }
    }
}

internal suspend fun pairPart(
    graph: PreviewGraph,
    pair: Pair<PairingPayload, JSONObject>,
    pending: MutableState<Pair<PairingPayload, JSONObject>?>,
    pasted: MutableState<String>,
    scope: CoroutineScope,
    devices: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { approvePairing(graph, pair) }
        // Reached only after approve succeeds, so a failed pairing stays pending for a retry.
        pending.value = null
        pasted.value = ""
        // Runs as a separate launch, so busy turns false before the new list arrives.
        reload(scope, graph, devices, error)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = message(e)
    } finally {
        // Reset on success, failure and cancellation alike.
        busy.value = false
    }
}
