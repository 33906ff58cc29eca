/*
 * Starts story generation off the main thread and turns any failure into a localized message in
 * storyMsgSt. On success the message state is left unchanged.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startStoryGeneration(
    graph: PreviewGraph,
    em: LocalDate?,
    storyPeriod: MutableState<String>,
    isEnglish: Boolean,
    storyMsgSt: MutableState<String?>,
) {
    // startStory runs on the IO dispatcher. Any failure, including a null date, is caught into r
    // and not propagated, except cancellation, which is rethrown.
    val r = runCatching { withContext(Dispatchers.IO) { startStory(graph, em, storyPeriod) } }
    r.onFailure { e ->
        if (e is CancellationException) throw e
        // PendingWrites is checked before the message codes. Recognized codes get fixed text. Any
        // other failure appends the raw exception message, so a null message is shown as "null".
        val m = when {
            e is PendingWrites ->
                if (isEnglish) "First your ${e.count} unsent changes are synced — try again in a moment"
                else "Сначала синхронизируются неотправленные правки (${e.count}) — повторите чуть позже"
            e.message == "not_connected" ->
                if (isEnglish) "No connection to the server — the story was not created"
                else "Нет подключения к серверу — история не создана"
            e.message == "story_busy" ->
                if (isEnglish) "A story is already being created" else "История уже создаётся"
            else -> (if (isEnglish) "Could not start: " else "Не удалось начать: ") + e.message
        }
        // Only failures write to this state, so a message left from an earlier failed attempt
        // stays after a later success.
        storyMsgSt.value = m
    }
}
