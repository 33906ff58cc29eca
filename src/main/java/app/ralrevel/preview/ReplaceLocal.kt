/*
 * Bundles local-only pending counts with an optional replica horizon and writes them out as a map.
 */
package app.ralrevel.preview

import java.util.LinkedHashMap

/** Local-only counts and the replica horizon. */
data class ReplaceLocal(
    val unsent: Long,
    val drafts: Long,
    val calendarPending: Long,
    val horizon: ReplaceMoment?,
) {
    /**
     * Counts become decimal strings; a null horizon is stored as null.
     */
    fun obj(): LinkedHashMap<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["unsent"] = unsent.toString()
        m["drafts"] = drafts.toString()
        m["calendarPending"] = calendarPending.toString()
        m["horizon"] = horizon?.obj()
        return m
    }
}
