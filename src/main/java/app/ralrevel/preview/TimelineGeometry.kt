/*
 * Lays out a day timeline: it picks the main sleep, builds hour marks, and turns timeline items
 * into positioned placements. place maps each visible item onto the TimelineScale, then hands the
 * list to arrange. arrange splits the placements into sleep, computer, phone and event layers and
 * sends each event group through pack to get columns. It then turns overflowing groups into cells
 * with overflows and carves a content area in each main computer background with freeSpace. The
 * object holds no state, and every step returns copies of the placements.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal object TimelineGeometry {
    const val ORIGIN = 12f

    // Usable width of the timeline area.
    fun areaWidth(screenWidth: Float) = (screenWidth - 24f).coerceAtLeast(120f)

    // Longest finished sleep of at least three hours that ends on the given day.
    fun mainSleep(items: List<TimelineItem>, day: LocalDate, zone: ZoneId, now: Instant): TimelineItem? =
        items.filter { it.kind == TimelineKind.SLEEP && it.end != null && it.end <= now && Duration.between(it.start, it.end).compareTo(Duration.ofHours(3)) >= 0 && it.end.atZone(zone).toLocalDate() == day }
            .sortedWith(compareByDescending<TimelineItem> { Duration.between(it.start, it.end) }.thenBy { it.key })
            .firstOrNull()

    // Whole-hour marks inside the scale; hours inside the fold are skipped.
    fun hours(scale: TimelineScale, zone: ZoneId): List<HourMark> {
        val marks = mutableListOf<HourMark>()
        // Truncating to the hour and adding one makes the first mark fall strictly after the
        // start: a start of 07:00 or 07:20 both give 08:00. Doing this in the zone keeps the marks
        // on local whole hours.
        var time = scale.start.atZone(zone).withMinute(0).withSecond(0).withNano(0).plusHours(1)
        // The scale end is exclusive, so no mark is drawn exactly at the end.
        while (time.toInstant() < scale.end) {
            if (!scale.insideFold(time.toInstant())) {
                // Locale.ROOT keeps the two-digit hour label in ASCII digits whatever the device
                // locale is.
                marks += HourMark(time.toInstant(), "%02d".format(Locale.ROOT, time.hour), scale.y(time.toInstant()))
            }
            time = time.plusHours(1)
        }
        return marks
    }

    // Positions the visible items on the scale first, then arranges them into layers and lanes.
    fun place(items: List<TimelineItem>, scale: TimelineScale, area: Float): List<TimelinePlacement> {
        // Sorting by start and then key gives a fixed order to items that start at the same
        // instant.
        val visible = items.filter { scale.overlaps(it) }.sortedWith(compareBy({ it.start }, { it.key }))
        val timed = visible.map { item ->
                val nest = scale.nested(item)
                val top = if (nest) scale.nestedTop(item.start) else scale.y(item.start)
                // An item with no end gets a bottom equal to its top, so its height comes only
                // from minimumHeight.
                val bottom = item.end?.let { if (nest) scale.nestedTop(it) else scale.y(it) } ?: top
                // The folded item always takes foldedHeight. Any other item is at least
                // minimumHeight tall: top 100 and bottom 110 with a minimum of 28 give 28.
                TimelinePlacement(item, top, bottom, if (item.key == scale.folded?.key) scale.foldedHeight else max(bottom - top, scale.minimumHeight(item)))
            }
        return arrange(timed, scale, area)
    }

    /**
     * Splits the placements into sleep, phone, computer and event layers and
     * packs the events into lanes. The result is ordered sleep, computer
     * backgrounds, phone, events.
     */
    private fun arrange(raw: List<TimelinePlacement>, scale: TimelineScale, area: Float): List<TimelinePlacement> {
        val minimumPillHeight = scale.pillHeight
        val laneWidth = laneWidth(area)
        val phone = raw.filter { it.item.kind == TimelineKind.PHONE }
            .map { it.copy(layer = TimelineLayer.PHONE, width = laneWidth) }
        // Each merged phone group becomes one card built from its first entry, stretched over the
        // group's whole span. These cards only serve for collision checks, while the per-entry
        // phone list is what gets returned.
        val phoneCards = phoneGroups(phone).map { row ->
            val anchor = row.entries.first()
            anchor.copy(top = row.top, cardHeight = row.bottom - row.top)
        }
        val others = raw.filter { it.item.kind != TimelineKind.PHONE }
        val computerMain = mutableListOf<TimelinePlacement>()
        val computerOverflow = mutableListOf<TimelinePlacement>()
        // The tallest computer placements are tried first, so the largest one claims the
        // right-lane background. Any later one that intersects a background already claimed moves
        // to the overflow list, which later seeds the right-lane columns.
        others.filter { it.item.kind == TimelineKind.COMPUTER }
            .sortedByDescending { it.cardHeight }
            .forEach { item ->
                val main = item.copy(layer = TimelineLayer.COMPUTER, left = laneWidth + 4f, width = laneWidth)
                if (computerMain.any { it.intersects(main) }) {
                    computerOverflow += main
                } else {
                    computerMain += main.copy(underlay = true)
                }
            }
        val sleepPlaced = others
            .filter { it.item.kind == TimelineKind.SLEEP }
            .map { item ->
                val bottom = item.top + if (item.item.key == scale.folded?.key) scale.foldedHeader else item.cardHeight
                // A sleep's content is pushed right by one lane only when a phone card overlaps it
                // and starts above its visible bottom. For a folded sleep only the header counts
                // toward that bottom.
                val inset = if (phoneCards.any { it.intersects(item) && it.top < bottom }) laneWidth + 4f else 0f
                item.copy(underlay = true, contentLeft = inset, width = area)
            }
        // Moments that overlap another placement are shown as pills.
        val eventVisual = others
            .filter { it.item.kind !in setOf(TimelineKind.COMPUTER, TimelineKind.SLEEP) }
            .map { item ->
                if (item.item.moment && raw.any { it.item.key != item.item.key && it.intersects(item) }) item.copy(cardHeight = minimumPillHeight, pill = true) else item
            }
        // Events that overlap nothing keep the full width; the others go to one of the two lanes.
        val exposed = mutableListOf<TimelinePlacement>()
        // Computer overflow placements start the right lane, so events sent there are packed
        // around them.
        val canonicalColumns = computerOverflow.toMutableList()
        val dynamic = mutableListOf<TimelinePlacement>()
        val nested = eventVisual.filter { scale.nested(it.item) }
        // Nested events keep their own full-width packing only if none of them touches a phone
        // card, a computer placement or a non-nested event. A single conflict sends every nested
        // event into the lane logic.
        val independentNested = nested.all { child -> (phoneCards + computerMain + computerOverflow).none { it.intersects(child) } && eventVisual.none { it !in nested && it.intersects(child) } }
        val nestedPlaced = if (independentNested) nested else emptyList()
        // false sorts before true, so plans are assigned after all other events, and within each
        // kind events are taken by top and then by key.
        val dynamicEvents = (if (independentNested) eventVisual - nested.toSet() else eventVisual).sortedWith(compareBy<TimelinePlacement> { it.item.kind == TimelineKind.PLAN }.thenBy { it.top }.thenBy { it.item.key })
        dynamicEvents.forEach { event ->
            val phoneAccess = phoneCards.any { it.intersects(event) }
            val canonical = computerMain.any { it.intersects(event) }
            // An event goes into a lane if it is a plan or overlaps anything. Otherwise it stays
            // exposed at the full area width.
            if (event.item.kind == TimelineKind.PLAN || phoneAccess || canonical || eventVisual.any { it !== event && it.intersects(event) } || computerOverflow.any { it.intersects(event) }) {
                val left = dynamic.count { it.intersects(event) }
                val access = canonicalColumns.count { it.intersects(event) }
                // Lane choice works in order. Overlapping a phone card sends the event to the
                // right lane, and overlapping a main computer sends it to the left. Otherwise it
                // goes to the lane with fewer overlaps: 2 on the left and 1 on the right picks the
                // right. On a tie, plans go right and other events go left.
                val target = if (phoneAccess) canonicalColumns else if (canonical) dynamic else if (access != left) { if (access < left) canonicalColumns else dynamic } else if (event.item.kind == TimelineKind.PLAN) canonicalColumns else dynamic
                target += event
            } else { exposed += event.copy(width = area) }
        }
        // Nested events are packed over the full area from 0, left-lane events from 0, and
        // right-lane events from laneWidth + 4.
        val resolved = exposed +
            pack(laneWidth, computerMain, sleepPlaced, nestedPlaced, 0f, area) +
            pack(laneWidth, computerMain, sleepPlaced, dynamic, 0f) +
            pack(laneWidth, computerMain, sleepPlaced, canonicalColumns, laneWidth + 4f)
        val overflowCellWidth = 44f
        // Each overflow group becomes one 44 by 44 cell at the group's top. overflowLeft is set
        // whenever overflowGroup is set, because pack sets both under the same condition.
        val overflowPlacements = TimelineGeometry.overflows(resolved).map { group ->
            group.entries.first().copy(top = group.top, cardHeight = 44f, hidden = false, width = overflowCellWidth, left = group.entries.first().overflowLeft!!)
        }
        val occupied = resolved + overflowPlacements
        // The order of this list is the drawing order. Backgrounds get their free space computed
        // against the resolved events and the overflow cells.
        return sleepPlaced +
            computerMain.map { freeSpace(it, occupied, scale.scale) } +
            phone +
            resolved
    }

    // Assigns columns to each run of overlapping placements; runs too narrow for their columns get an overflow cell.
    private fun pack(laneWidth: Float, computerMain: List<TimelinePlacement>, sleep: List<TimelinePlacement>, raw: List<TimelinePlacement>, offset: Float, width: Float = laneWidth): List<TimelinePlacement> {
        val overflowCellWidth = 44f
        val resolved = mutableListOf<TimelinePlacement>()
        var group = mutableListOf<TimelinePlacement>()
        // Groups are built in one sweep by top. groupEnd is the lowest bottom seen so far, so an
        // item starting exactly at that bottom opens a new group.
        var groupEnd = Float.NEGATIVE_INFINITY
        fun packGroup() {
            if (group.isEmpty()) return
            val columns = mutableListOf<TimelinePlacement>()
            group.forEach { item ->
                val occupied = columns.filter { it.intersects(item) }.map { it.column }.toSet()
                // Each item takes the lowest column not used by an earlier intersecting item in
                // the group.
                columns += item.copy(column = generateSequence(0) { it + 1 }.first { it !in occupied })
            }
            val count = columns.maxOf { it.column } + 1
            // This only applies in the right lane: if a group item spans the full height of a main
            // computer background, the lane is narrowed by 36, down to no less than 44.
            val contextOverlap = offset > 0f && computerMain.any { zone -> group.any { it.top <= zone.top && it.top + it.cardHeight >= zone.top + zone.cardHeight } }
            val lanePhoneWidth = if (contextOverlap) (width - 36f).coerceAtLeast(overflowCellWidth) else width
            // Overflow happens when the width per column, after gaps, drops below 32. For a width
            // of 100 and 3 columns: (100 − 8) / 3 ≈ 30.7, which overflows. Then visible = floor(56
            // / 36) = 1, cellWidth = 56, and columns 1 and 2 are hidden.
            val groupOverflows = (lanePhoneWidth - columns.maxOf { it.column } * 4f) / count < 32f
            // When the lane is narrower than 80, visible becomes 0, so every column is hidden. The
            // divisor below is clamped to 1 so it never divides by zero.
            val visible = if (groupOverflows) floor(((lanePhoneWidth - overflowCellWidth) / 36f)).toInt().coerceAtLeast(0) else count
            val cellWidth = (lanePhoneWidth - (if (groupOverflows) overflowCellWidth else 0f) - (visible - 1) * 4f) / visible.coerceAtLeast(1)
            // The group key comes from its first item in top-then-key order, so the same layout
            // always yields the same key.
            val key = if (groupOverflows) "lane:" + group.first().item.key else null
            columns.forEach { item ->
                resolved += item.copy(
                    columns = count,
                    overflowGroup = key,
                    hidden = groupOverflows && item.column >= visible,
                    overflowLeft = if (groupOverflows) offset + lanePhoneWidth - overflowCellWidth else null,
                    left = offset + (cellWidth + 4f) * item.column,
                    width = cellWidth,
                    overBackground = computerMain.any { it.intersects(item) } || sleep.any { it.intersects(item) },
                )
            }
            group.clear()
        }
        raw.sortedWith(compareBy<TimelinePlacement> { it.top }.thenBy { it.item.key }).forEach { item ->
            if (item.top >= groupEnd) {
                packGroup()
                groupEnd = item.top
            }
            group += item
            groupEnd = max(groupEnd, item.top + item.cardHeight)
        }
        // This flushes the last open group, which the loop never closes.
        packGroup()
        return resolved
    }

    // Largest free rectangle inside the background that no visible placement covers.
    private fun freeSpace(background: TimelinePlacement, items: List<TimelinePlacement>, scale: Float): TimelinePlacement {
        data class Space(val left: Float, val right: Float, val top: Float, val bottom: Float)

        val right = background.left + background.width
        val bottom = background.top + background.cardHeight
        // Hidden placements do not block the background.
        val blockers = items.filter { !it.hidden && background.intersects(it) && it.left < right && it.left + it.width > background.left }
        // The candidate vertical edges are the background's sides plus each blocker's sides
        // clipped to the background, with duplicates removed.
        val xs = (listOf(background.left, right) + blockers.flatMap { listOf(it.left.coerceIn(background.left, right), (it.left + it.width).coerceIn(background.left, right)) }).distinct().sorted()
        val spaces = mutableListOf<Space>()
        // Each pair of edges forms a strip. Walking the blockers in that strip by top, every gap
        // above a blocker and the rest below the last one become candidate spaces.
        xs.forEachIndexed { index, left ->
            xs.drop(index + 1).forEach { right2 ->
                var cursor = background.top
                blockers.filter { it.left < right2 && it.left + it.width > left }.sortedBy { it.top }.forEach { blocker ->
                    if (blocker.top > cursor) spaces += Space(left, right2, cursor, min(blocker.top, bottom))
                    cursor = max(cursor, blocker.top + blocker.cardHeight)
                }
                if (cursor < bottom) spaces += Space(left, right2, cursor, bottom)
            }
        }
        // A space must be at least 32 wide and 28 × scale tall, and the one with the largest area
        // wins.
        val space = spaces.filter { it.right - it.left >= 32f && it.bottom - it.top >= 28f * scale }
            .maxByOrNull { (it.right - it.left) * (it.bottom - it.top) }
        // contentLeft is relative to the background's left edge, while contentTop and
        // contentBottom are absolute.
        val contentOffset = (space?.left ?: background.left) - background.left
        val contentWidth = space?.let { it.right - it.left } ?: 0f
        // Without a free space the span collapses to the background's top.
        val spanTop = space?.top ?: background.top
        val spanBottom = space?.bottom ?: background.top
        return background.copy(contentLeft = contentOffset, contentWidth = contentWidth, contentTop = spanTop, contentBottom = spanBottom)
    }

    // One overflow entry per overflow group, placed at the group's highest top.
    fun overflows(placements: List<TimelinePlacement>): List<TimelineOverflow> =
        placements.filter { it.overflowGroup != null }
            .groupBy { it.overflowGroup!! }
            .map { (key, items) -> TimelineOverflow(key, items.minOf { it.top }, items) }

    // Overlapping PHONE placements are merged into one group at least one and a half cards tall.
    fun phoneGroups(placements: List<TimelinePlacement>): List<PhoneCardGroup> {
        val groups = mutableListOf<PhoneCardGroup>()
        placements.filter { it.layer == TimelineLayer.PHONE }.sortedBy { it.top }.forEach { item ->
            val current = groups.lastOrNull()
            // An item joins the current group when it starts before the group's bottom. Once it
            // does, the bottom is at least 1.5 times the first card's height: a first card at top
            // 0 and 40 tall plus a second card at 10 and 20 tall gives a bottom of 60.
            if (current != null && item.top < current.bottom) {
                groups[groups.lastIndex] = current.copy(bottom = max(current.bottom, max(item.top + item.cardHeight, current.top + current.entries.first().cardHeight * 1.5f)), entries = current.entries + item)
            } else {
                groups += PhoneCardGroup(item.top, item.top + item.cardHeight, listOf(item))
            }
        }
        return groups
    }

    // Index ranges of consecutive samples whose gaps stay within maxGapSeconds.
    fun pulseSegments(seconds: List<Long>, maxGapSeconds: Long = 600L): List<IntRange> {
        val runs = mutableListOf<IntRange>()
        var start = 0
        // The loop runs up to size inclusive so the last run is flushed. An empty list gives no
        // runs. For samples [0, 100, 1000, 1100] the gap of 900 splits them into 0..1 and 2..3.
        for (index in 1..seconds.size) {
            if (index == seconds.size || seconds[index] - seconds[index - 1] > maxGapSeconds) {
                if (start < index) runs += start until index
                start = index
            }
        }
        return runs
    }

    /**
     * The area holds two lanes with a 4-unit gap between them: an area of 200 gives lanes 98 wide.
     */
    fun laneWidth(area: Float) = (area - 4f) / 2
}
