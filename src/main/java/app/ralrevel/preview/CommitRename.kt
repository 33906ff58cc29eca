package app.ralrevel.preview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Saves [text] as the name of computer [id] on a background thread, then clears [rename] and bumps
 * [namesStamp]. An invalid name or a failed save is reported through [failure].
 */
suspend fun commitRename(g: PreviewGraph, id: String, text: MutableState<String>, rename: MutableState<JSONObject?>, namesStamp: MutableIntState, failure: MutableState<String?>) {
    try {
        withContext(Dispatchers.IO) { ComputerNames.rename(g.settings, id, text.value) }
        // Reached only after the save returns, so a failed save keeps the rename open and leaves
        // the stamp unchanged.
        rename.value = null
        namesStamp.intValue++
    } catch (e: CancellationException) {
        // Rethrown so cancellation isn't reported as a failed save.
        throw e
    } catch (_: IllegalArgumentException) {
        // Caught before Exception so a rejected name gets its own message.
        failure.value = "Имя: до 100 символов, без управляющих символов."
    } catch (_: Exception) {
        failure.value = "Не сохранено: настройки изменились или недоступны. Откройте ещё раз и повторите."
    }
}
