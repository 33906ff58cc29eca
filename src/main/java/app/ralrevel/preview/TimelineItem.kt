/*
 * One timeline entry with a start and an optional end.
 */
package app.ralrevel.preview

import java.time.Instant

internal data class TimelineItem(
    val key: String,
    val kind: TimelineKind,
    val start: Instant,
    val end: Instant?,
    val tall: Boolean = false
) {
    /**
     * Counts as a single moment when end is absent or equals start.
     */
    val moment: Boolean get() = end == null || end == start
}
