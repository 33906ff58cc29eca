package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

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

// The stored body is the base version with the draft's mode and zone and the given bounds.
private fun saveBody(d: BoundaryDraft, manual: Pair<Instant, Instant>, e: WindowEditor): JSONObject =
    JSONObject(e.body.toString()).put("mode", d.mode).put("zone", d.zone)
        .put("start", instant(manual.first)).put("end", instant(manual.second))
