package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate

suspend fun saveDayWindow(
    initial: WindowEditor,
    confirm: Boolean,
    graph: PreviewGraph,
    date: LocalDate,
    draft: BoundaryDraft,
    manual: Pair<Instant, Instant>,
) {
    val rebaseable = !confirm
    var edit = initial
    if (!rebaseable) {
        DayWindowStore(graph.store).save(edit, saveBody(draft, manual, edit), confirm)
        return
    }
    // A moved boundary reloads the editor and retries; the retry and the last save are confirmed.
    repeat(2) { attempt ->
        try {
            DayWindowStore(graph.store).save(edit, saveBody(draft, manual, edit), (rebaseable && attempt == 1) || confirm)
            return
        } catch (saved: Exception) {
            // Only a moved boundary is retried; any other failure reaches the caller at once.
            if (!SaveRebase.moved(saved)) throw saved
            edit = DayWindowStore(graph.store).load(date)
        }
    }
    // Reached after both attempts met a moved boundary; this confirmed save is not caught.
    DayWindowStore(graph.store).save(edit, saveBody(draft, manual, edit), true)
}
