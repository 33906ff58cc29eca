package app.ralrevel.preview

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Revokes device [id] on a background thread, then reloads the device list. A failure is shown through
 * [error].
 */
suspend fun loadDevices(scope: CoroutineScope, g: PreviewGraph, id: String, devices: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    try {
        withContext(Dispatchers.IO) { g.link.revoke(id) }
        // Reloads only after the revoke returns; a failed revoke leaves the list unchanged and
        // sets the error.
        reload(scope, g, devices, error)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = message(e)
    }
}
