package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the note through the graph (NoteOutbox, then the sync queue), reads the day the note
 * landed on and closes the editor; a failure goes to [onError] and leaves the editor open.
 */
internal suspend fun saveNoteEntry(
    graph: PreviewGraph,
    selected: DayEntry?,
    date: LocalDate,
    edit: NoteEdit,
    newEnd: NoteEnd.Edit,
    newTime: AuthorTime?,
    onClose: () -> Unit,
    onChanged: (DayView, ByteArray) -> Unit,
    onError: (String) -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    try {
        val known = Instant.now()
        val id = graph.save(selected, date, edit.title, edit.text, newTime, known, newEnd)
        val day = if (selected == null && newTime != null) {
            withContext(Dispatchers.IO) { DayWindows(graph.store).dayOf(newTime.start, known) }
        } else {
            date
        }
        onChanged(graph.day(day), id)
        onClose()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        onError(error.message ?: error.javaClass.simpleName)
    } finally {
        setSaving(false)
    }
}
