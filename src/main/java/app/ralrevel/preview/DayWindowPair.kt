/*
 * Reads a day's editor and its boundary draft in one snapshot, and also returns a flag that is
 * true when the window had to be rebuilt from the saved editor body. The draft comes from the
 * boundary_draft row when one exists. Otherwise it is derived from the window, with local times
 * and offsets taken in the window's zone.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

/** Read the editor, `DayWindows.window()`, and the persisted boundary draft as one snapshot. */
suspend fun dayWindowPair(graph: PreviewGraph, date: LocalDate): Triple<WindowEditor, BoundaryDraft, Boolean> = graph.store.readSnapshot {
    val editor = DayWindowStore(graph.store).load(date)
    // Cancellation is rethrown. Any other failure of DayWindows.window falls back to a window
    // built from the editor body, with provenance "saved".
    val window = try { DayWindows(graph.store).window(date, Instant.now()) }
        catch (cause: CancellationException) { throw cause }
        catch (_: Exception) {
            val saved = editor.body
            NativeDayWindow(date, AuthorTime.at(saved.getJSONObject("start")), AuthorTime.at(saved.getJSONObject("end")), saved.getString("zone"), "saved", saved.getInt("rule"), editor.rev)
        }
    val zone = ZoneId.of(window.zone)
    val draft = graph.store.query(
        "SELECT base_rev,generation,start,end,zone,start_offset,end_offset,mode FROM boundary_draft WHERE day=?", date.toString(),
    ).use { cursor ->
        if (cursor.moveToFirst()) BoundaryDraft(date.toString(), cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7))
        else BoundaryDraft(
            date.toString(), editor.rev, editor.generation,
            window.start.atZone(zone).toLocalDateTime().toString(),
            window.end.atZone(zone).toLocalDateTime().toString(),
            window.zone,
            zone.rules.getOffset(window.start).toString(),
            zone.rules.getOffset(window.end).toString(),
            editor.body.optString("mode", "manual"),
        )
    }
    // The returned editor takes its rev and generation from the draft, so they match the loaded
    // values only when no draft row existed.
    Triple(editor.copy(rev = draft.base_rev, generation = draft.generation), draft, window.provenance == "saved")
}
