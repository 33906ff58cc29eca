package app.ralrevel.preview

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException

private class NoteSaveLambda(
    private val graph: PreviewGraph,
    private val entry: DayEntry?,
    private val date: LocalDate,
    private val edit: NoteEdit,
    private val end: NoteEnd.Edit,
    private val chosenTime: MutableState<AuthorTime>,
    private val onClose: () -> Unit,
    private val onSaved: (DayView, ByteArray) -> Unit,
    private val onError: (String) -> Unit,
    private val saving: MutableState<Boolean>,
) {
    /**
     * A create stores the chosen time, while an edit passes null. A cancellation is rethrown
     * before the flag below is reset.
     */
    suspend fun saveAndClose() {
        runCatching {
            // An edit keeps the record's own time; only a create carries the chosen time.
            graph.save(entry, date, edit.title, edit.text, if (entry == null) chosenTime.value else null, end = end)
        }.onSuccess { sync ->
            // Return to the timeline, then hand the refreshed day and the save result to the caller.
            onClose()
            // The day is read after the save completes, so the view handed on includes the saved
            // note.
            onSaved(graph.day(date), sync)
        }.onFailure {
            // Cancellation propagates; any other failure keeps the form open for a retry.
            if (it is CancellationException) throw it
            onError("Сохранение не завершено; текст остаётся в форме. Попробуйте ещё раз.")
        }
        // Reached after a success or a reported failure, so the form can submit again.
        saving.value = false
    }
}
