/*
 * Rewrites a page of health edits so that deleted sleep records, and on the final page every sleep
 * record in the last three days, are swapped for freshly read copies. It gathers the time ranges
 * to re-read, pages through each range from the port until no continuation token remains, and
 * keeps records that pass the floor check. It then drops the page's deletes and cores for those
 * record ids and appends the replacements.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.temporal.ChronoUnit

internal suspend fun HealthPage.reconcileSleepChanges(
    port: HealthSourcePort,
    store: NativeStore,
    floor: Long?,
    now: Instant,
): HealthPage {
    val deletedIds = edits.filterIsInstance<HealthEdit.Delete>().map { it.recordId }.toSet()
    // Nothing needs reconciling when there are no deletions and more pages follow, because the
    // recent-window read happens only on the final page.
    if (deletedIds.isEmpty() && more) return this
    val lower = floor?.let { Instant.ofEpochSecond(0, it) } ?: Instant.MIN
    // The window covers the last three days, clipped to the floor; for example, a floor two days
    // ago narrows it to two days.
    val since = maxOf(lower, now.minus(3, ChronoUnit.DAYS))
    val byRecord = edits.filterIsInstance<HealthEdit.Core>().associateBy { it.body.getString("record") }
    val sources = SourceStore(store)
    val ranges = linkedSetOf<Pair<Instant, Instant>>()
    if (!more && since < now) ranges += since to now
    deletedIds.forEach { recordId ->
        val body = byRecord[recordId]?.body
            ?: sources.healthId("sleep", recordId)?.let { sources.current(it) }?.first
            ?: return@forEach
        if (!HealthFloor.covered(body, floor)) return@forEach
        val start = AuthorTime.at(body.getJSONObject("start"))
        // Deletions outside the recent window are re-read for the whole day they started on.
        if (more || start < since || start >= now) {
            val day = start.truncatedTo(ChronoUnit.DAYS)
            ranges += maxOf(lower, day) to day.plus(1, ChronoUnit.DAYS)
        }
    }
    val replacements = linkedMapOf<String, HealthEdit.Core>()
    ranges.forEach { (start, end) ->
        var token: String? = null
        val seen = linkedSetOf<String>()
        do {
            if (!port.permitted("SLEEP")) throw SecurityException()
            val page = port.read("SLEEP", start, end, token)
            page.edits.filterIsInstance<HealthEdit.Core>().forEach { edit ->
                val recordId = edit.body.getString("record")
                if ((recordId in deletedIds || (start == since && end == now)) && HealthFloor.covered(edit.body, floor)) {
                    replacements[recordId] = edit
                }
            }
            val next = page.next
            // A repeated token would loop forever, so it aborts the whole reconciliation, as an
            // expired or truncated page does.
            if (page.expired || (page.more && next == null) || next != null && !seen.add(next)) {
                error("incomplete_sleep_snapshot")
            }
            token = next
        } while (token != null)
    }
    return copy(
        edits = edits.filterNot {
            when (it) {
                is HealthEdit.Delete -> it.recordId in replacements
                is HealthEdit.Core -> it.body.getString("record") in replacements
                else -> false
            }
        } + replacements.values,
    )
}
