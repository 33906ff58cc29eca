/*
 * Gathers placements under an id at one vertical position.
 */
package app.ralrevel.preview

internal data class TimelineOverflow(val id: String, val top: Float, val entries: List<TimelinePlacement>) {
    /**
     * Counts only the entries marked hidden, not all entries.
     */
    val count: Int get() = entries.count { it.hidden }
}
