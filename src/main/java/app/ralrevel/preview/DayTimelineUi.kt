/*
 * Draws one day as a scrollable timeline sheet: day entries become timeline items, a remembered
 * scale turns times into dp positions, and placements from TimelineGeometry become cards,
 * phone-session groups and overflow buttons over an hour grid, an optional pulse ribbon and a
 * current-time marker. DayTimeline owns the scroll state, the per-day sleep fold flag and the
 * one-time centering. It also re-anchors the scroll whenever a new scale object appears for the
 * same day bounds. Scale values are dp, so every scroll position is multiplied or divided by the
 * screen density.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId

/**
 * Each result keeps its source entry, so the caller can map a placement back to its entry by key.
 * The fifth flag is true for styleKey "activity:running", or for a MEAL with no span (end null or
 * equal to start) that has kcal. For example, a zero-length meal with 300 kcal gives true, but the
 * same meal ending an hour later gives false.
 */
internal fun timelineItems(entries: List<DayEntry>): List<Pair<TimelineItem, DayEntry>> =
    entries.mapNotNull { entry ->
        val timing = entry.timing ?: return@mapNotNull null
        val kind = entry.layout ?: return@mapNotNull null
        // All-day entries are left off the hourly timeline, as are entries missing timing or
        // layout.
        if (timing.allDay != null) return@mapNotNull null
        val sleepSession =
            (
                entry.layout == TimelineKind.MEAL &&
                    (timing.end == null || timing.end == timing.start) &&
                    (entry.amount?.kcal != null || entry.styleKey == "activity:running")
            ) ||
                entry.styleKey == "activity:running"
        TimelineItem(entry.id.uuid(), kind, timing.start, timing.end, sleepSession) to entry
    }

/**
 * The result is remembered on every input, so a new TimelineScale instance exists only when one of
 * them changes. DayTimeline depends on that identity change to detect a rescale. Font scale is
 * clamped at 1, so smaller system fonts never shrink the timeline. With hourHeight 60 and font
 * scale 1.3, the scale gets 1.3 dp per minute.
 */
@Composable
internal fun timelineScale(
    view: DayView,
    sleep: TimelineItem?,
    items: List<TimelineItem> = emptyList(),
): TimelineScale {
    val preferences = LocalPreviewPreferences.current
    val font = LocalDensity.current.fontScale.coerceAtLeast(1f)
    return remember(view.start, view.startNano, view.end, view.endNano, preferences.hourHeight, preferences.scale, font, sleep, items) {
        TimelineScale(
            Instant.ofEpochSecond(view.start, view.startNano.toLong()),
            Instant.ofEpochSecond(view.end, view.endNano.toLong()),
            preferences.hourHeight / 60f * font,
            font * preferences.scale.coerceAtLeast(1f),
            sleep,
            items,
        )
    }
}

@Composable
internal fun DayTimeline(
    view: DayView,
    showPulse: Boolean,
    now: Instant,
    jumpToNow: Int,
    bottomPadding: Dp,
    onOpen: (DayEntry) -> Unit,
    onGroup: (String, List<DayEntry>) -> Unit,
    onLongPress: ((DayEntry) -> Unit)? = null,
    onAddAt: ((Instant) -> Unit)? = null,
    computerLinked: Boolean? = null,
) {
    val density = LocalDensity.current
    val id = ZoneId.of(view.zone)
    val inEnglish = english()
    val pairs = remember(view.entries) { timelineItems(view.entries) }
    // Later getValue calls throw if a placement key has no entry here, and associate keeps the
    // last entry for a duplicate key.
    val entriesByItem = remember(pairs) { pairs.associate { it.first.key to it.second } }
    // Keyed by the day string, so each day starts folded and the flag survives recreation.
    var sleepExpanded by rememberSaveable(view.day.toString()) { mutableStateOf(false) }
    val items = remember(pairs) { pairs.map { it.first } }
    val sleep = remember(items, now) {
        TimelineGeometry.mainSleep(items, view.day, id, now)
    }
    // Passing null while expanded builds the scale without the main sleep, so nothing is folded.
    val scale = timelineScale(view, if (sleepExpanded) null else sleep, items)
    val scroll = rememberScrollState()

    // Scroll offset that puts the time 120 dp below the top of the viewport.
    fun focus(time: Instant): Int =
        ((scale.y(time) - 120f).coerceAtLeast(0f) * density.density).toInt()

    // Changing font scale or preview zoom must keep the time at the top of
    // the viewport stable.
    val previous = remember { mutableStateOf(scale) }
    // Restarts on every new scale instance; the first run only records it.
    LaunchedEffect(scale) {
        // Identical start and end mean the same day was rescaled (font or zoom); a change of day
        // is left to the centering effect below.
        if (previous.value !== scale && previous.value.start == scale.start && previous.value.end == scale.end) {
            // Scroll pixels are turned into dp and then into the time under the top edge; that
            // time is then mapped through the new scale back to pixels. At density 2.5, a scroll
            // of 1500 px reads the old scale at 600 dp.
            val anchor = previous.value.timeAt(scroll.value / density.density)
            val offset = scale.y(anchor) * density.density
            scroll.scrollTo(offset.toInt())
        }
        previous.value = scale
    }

    // Showing a day scrolls once to now, or else to its earliest entry;
    // later layout changes keep the current view.
    val centered = rememberSaveable(view.day.toString()) { mutableStateOf(false) }
    // The centered flag is saved per day string, so a recreated screen does not jump back after
    // the user has scrolled.
    LaunchedEffect(view.day) {
        if (!centered.value) {
            val target = when {
                // Uses now only when it lies in [start, end); otherwise the earliest item start,
                // and for an empty day the top of the scale. Through focus, a target at 500 dp
                // with density 2.5 scrolls to (500 − 120) × 2.5 = 950 px; targets within 120 dp of
                // the top scroll to 0.
                now >= scale.start && now < scale.end -> now
                else -> pairs.minByOrNull { it.first.start }?.first?.start ?: scale.start
            }
            scroll.scrollTo(focus(target))
            centered.value = true
        }
    }
    LaunchedEffect(jumpToNow) {
        // Each increase of the counter animates to now; the initial 0 does nothing.
        if (jumpToNow > 0) scroll.animateScrollTo(focus(now))
    }

    val sheetColor = feedSheetColor()
    val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    Column(
        Modifier.fillMaxSize()
            .clip(shape)
            .background(sheetColor)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
    ) {
        DeviceLaneHeader(view, computerLinked)
        BoxWithConstraints(Modifier.fillMaxSize().testTag("day-timeline")) {
            val areaWidth = TimelineGeometry.areaWidth(maxWidth.value)
            val placements = remember(items, scale, areaWidth) { TimelineGeometry.place(items, scale, areaWidth) }
            val hour = 60 * scale.pixelsPerMinute
            // Clamped to at least 1 px, because firstHour divides by it.
            val hourPx = with(density) { hour.dp.roundToPx() }.coerceAtLeast(1)
            // derivedStateOf recomposes only when the whole-hour index changes, not on every
            // scrolled pixel.
            val firstHour by remember(scroll, hourPx) { derivedStateOf { scroll.value / hourPx } }
            val viewportHeight = maxHeight.value
            // Only cards near the viewport are composed.
            val top = (firstHour - 1) * hour
            val bottom = (firstHour + 2) * hour + viewportHeight
            val visible = remember(placements, firstHour, hour, viewportHeight) {
                placements
                    .filter {
                        // PHONE placements are drawn as the grouped cards below, not one by one.
                        // Sorting by layer makes later layers compose later and draw above the
                        // earlier ones.
                        !it.hidden && it.layer != TimelineLayer.PHONE &&
                            it.top < bottom && it.top + it.cardHeight > top
                    }
                    .sortedBy { it.layer }
            }
            // Extra height beyond the day lets cards that run past its end still scroll into view,
            // and is never less than standardHeight. With height 1440, the lowest card bottom at
            // 1500 and standardHeight 48, the extra is max(48, 60) = 60.
            val contentExtra = remember(placements, scale) {
                val lowest = placements.filter { !it.hidden }.maxOfOrNull { it.top + it.cardHeight } ?: 0f
                maxOf(scale.standardHeight, (lowest - scale.height).coerceAtLeast(0f))
            }
            Box(Modifier.fillMaxSize().verticalScroll(scroll).testTag("timeline-scroll")) {
                Box(Modifier.fillMaxWidth().height((scale.height + contentExtra).dp + bottomPadding)) {
                    // pointerInput restarts only when the scale changes, so the tap handler reads
                    // the newest callback through this state.
                    val addAt by rememberUpdatedState(onAddAt)
                    Box(
                        Modifier.fillMaxWidth().height(scale.height.dp)
                            .testTag("timeline-empty")
                            .pointerInput(scale) {
                                // The tap's y position in pixels is converted to dp and then to
                                // the time at that spot.
                                detectTapGestures { offset ->
                                    addAt?.invoke(scale.timeAt(offset.y.toDp().value))
                                }
                            },
                    )
                    for (placement in visible) {
                        // An item's underlay and its card share an item key, so underlay is part
                        // of the composition key.
                        key(placement.item.key, placement.underlay) {
                            val entry = entriesByItem.getValue(placement.item.key)
                            // Non-null only for the main sleep's underlay, which receives the
                            // expanded flag and the toggle.
                            val folded =
                                if (placement.item.key == sleep?.key && placement.underlay) sleepExpanded else null
                            // Long press is offered on a card only when hideable accepts its
                            // entry.
                            val longPress = if (onLongPress != null && hideable(entry)) onLongPress else null
                            // The offset lambda tells how far into a tall card the viewport top
                            // has scrolled, clamped to [0, cardHeight − standardHeight]. For
                            // example, scroll 800 dp, top 700, height 300 and standardHeight 48
                            // give 100.
                            TimelineCard(
                                placement,
                                entry,
                                scale,
                                inEnglish,
                                {
                                    (scroll.value / density.density - placement.top).coerceIn(
                                        0f,
                                        (placement.cardHeight - scale.standardHeight).coerceAtLeast(0f),
                                    )
                                },
                                folded,
                                { sleepExpanded = !sleepExpanded },
                                longPress?.let { { it(entry) } },
                                { onOpen(entry) },
                            )
                        }
                    }
                    for (group in TimelineGeometry.phoneGroups(placements).filter { it.top < bottom && it.bottom > top }) {
                        // The "phone:" prefix keeps group keys apart from card keys; the first
                        // member's key gives the group its identity.
                        key("phone:" + group.entries.first().item.key) {
                            val entries = group.entries.map { entriesByItem.getValue(it.item.key) }
                            PhoneGroupCard(
                                group,
                                entries,
                                inEnglish,
                                onLongPress?.let { longPress ->
                                    {
                                        // A single session acts on that entry directly; several
                                        // open a list with a localized title.
                                        if (entries.size == 1) {
                                            longPress(entries.single())
                                        } else {
                                            onGroup(if (inEnglish) "Phone sessions" else "Сеансы телефона", entries)
                                        }
                                    }
                                },
                                {
                                    if (entries.size == 1) {
                                        onOpen(entries.single())
                                    } else {
                                        onGroup(if (inEnglish) "Phone sessions" else "Сеансы телефона", entries)
                                    }
                                },
                            )
                        }
                    }
                    // The visibility test takes 44 dp as the button height, the same as its
                    // minimum height.
                    for (overflow in TimelineGeometry.overflows(placements).filter { it.top < bottom && it.top + 44 > top }) {
                        val entries = overflow.entries.map { entriesByItem.getValue(it.item.key) }
                        // The button sits 12 dp right of the first entry's overflowLeft, at the
                        // overflow's top.
                        Box(Modifier.offset((overflow.entries.first().overflowLeft!! + 12f).dp, overflow.top.dp)) {
                            FilledTonalButton(
                                onClick = {
                                    onGroup(if (inEnglish) "Entries at this time" else "Записи этого времени", entries)
                                },
                                modifier = Modifier.width(44.dp).heightIn(min = 44.dp)
                                    .testTag("overflow-${overflow.id}")
                                    .semantics {
                                        // The spoken label carries the hidden count, which the
                                        // visible text shows only as "+n".
                                        contentDescription =
                                            (if (inEnglish) "More entries: " else "Ещё записей: ") + overflow.count
                                    },
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text("+${overflow.count}")
                            }
                        }
                    }
                    // The pulse is hidden while measurements load or after they fail.
                    if (showPulse && !view.measurementsLoading && !view.measurementsError) {
                        PulseOverlay(view.pulse, scale)
                    }
                    TimelineGrid(scale, id)
                    // Composed last, so the marker draws above every other child of this box.
                    CurrentTimeMarker(scale, now, view.zone)
                }
            }
        }
    }
}

// White sheet on light themes, the surface color on dark ones.
@Composable
internal fun feedSheetColor(): Color =
    if (MaterialTheme.colorScheme.background.luminance() > .5f) {
        Color.White
    } else {
        MaterialTheme.colorScheme.surface
    }

/**
 * Draws one horizontal line per hour mark from TimelineGeometry.hours, with a small label centered
 * on each line. The palette pair supplies the line color and the stroke width in dp. Dividing the
 * label sizes by the font scale keeps them the same on screen: at a font scale of 1.3, 10 / 1.3 sp
 * renders as 10 sp. Each label's sheet-colored background covers the line behind its text.
 */
@Composable
private fun TimelineGrid(scale: TimelineScale, id: ZoneId) {
    val palette = hourLineColor()
    val lines = remember(scale, id) { TimelineGeometry.hours(scale, id) }
    val font = LocalDensity.current.fontScale.coerceAtLeast(1f)
    val view = LocalView.current
    // Half the label height, so the label is centered on its hour line.
    val label = 6.5f
    Canvas(Modifier.fillMaxWidth().height(scale.height.dp)) {
        DayPerformance.once("graph")
        for (mark in lines) {
            val y = mark.y.dp.toPx()
            drawLine(palette.first, Offset(0f, y), Offset(size.width, y), palette.second.dp.toPx())
        }
        DayPerformance.once("graphEnd")
        // Posting defers the drawn() report until after the current draw pass returns.
        view.post { DayPerformance.drawn() }
    }
    for (mark in lines) {
        Text(
            mark.label,
            Modifier.offset(0.dp, (mark.y - label).dp).size(16.dp, 13.dp)
                .background(feedSheetColor())
                .testTag("hour-${mark.label}"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = (10f / font).sp,
            fontFamily = timeFont,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = (12f / font).sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Minutes inside the folded sleep are dropped before any scaling. The bpm axis always covers at
 * least 40 to 180, so max − min is never below 140, and pointOf never divides by zero. Readings
 * from 55 to 200 give an axis of 40 to 200. Each segment holds indices into the filtered list. A
 * segment with one point has no line, so it is drawn as a dot.
 */
@Composable
private fun PulseOverlay(list: List<PulseMinute>, scale: TimelineScale) {
    val preferences = LocalPreviewPreferences.current
    if (list.isEmpty()) return
    val outside = remember(list, scale) { list.filterNot { scale.insideFold(Instant.ofEpochSecond(it.second)) } }
    val minimum = minOf(40.0, outside.minOfOrNull { it.bpm } ?: 40.0)
    val maximum = maxOf(180.0, outside.maxOfOrNull { it.bpm } ?: 180.0)
    val segments = remember(outside) {
        TimelineGeometry.pulseSegments(outside.map { it.second })
    }
    Canvas(
        Modifier.fillMaxWidth().height(scale.height.dp)
            .testTag("pulse-overlay")
            .semantics { contentDescription = "pulse-overlay:${outside.size}" },
    ) {
        // The ribbon spans at most a third of the width or 118 dp.
        val width = minOf(size.width / 3f, 118.dp.toPx())
        val color = preferences.pulseColor.copy(alpha = preferences.pulseOpacity)
        for (segment in segments) {
            val path = Path()
            segment.forEachIndexed { index, value ->
                val point = pointOf(minimum, maximum, width, scale, outside[value])
                if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            if (segment.count() > 1) drawPath(path, color, style = Stroke(preferences.pulseWidth.dp.toPx()))
            if (preferences.pulsePoints || segment.count() == 1) {
                for (value in segment) drawCircle(color, (preferences.pulseWidth * .9f).dp.toPx(), pointOf(minimum, maximum, width, scale, outside[value]))
            }
        }
    }
}

/**
 * x is 46 dp plus the bpm fraction of the ribbon width, and y comes from the scale. On the 40 to
 * 180 axis, 110 bpm lands at 46 dp plus half the width.
 */
private fun DrawScope.pointOf(
    min: Double,
    max: Double,
    width: Float,
    scale: TimelineScale,
    minute: PulseMinute,
): Offset = Offset(
    46.dp.toPx() + ((minute.bpm - min) / (max - min)).toFloat() * width,
    scale.y(Instant.ofEpochSecond(minute.second)).dp.toPx(),
)

/**
 * Draws nothing when the instant falls outside [start, end) or inside the folded sleep. The line
 * starts at 42 dp with a dot at 43 dp, and the clock label sits at the right end, raised 10 dp.
 */
@Composable
private fun CurrentTimeMarker(scale: TimelineScale, instant: Instant, zone: String) {
    if (instant < scale.start || instant >= scale.end || scale.insideFold(instant)) return
    val primary = MaterialTheme.colorScheme.primary
    Box(Modifier.offset(0.dp, scale.y(instant).dp).fillMaxWidth().testTag("current-time-marker")) {
        Canvas(Modifier.fillMaxWidth().height(1.dp)) {
            drawLine(primary, Offset(42.dp.toPx(), 0f), Offset(size.width, 0f), 1.dp.toPx())
            drawCircle(primary, 3.dp.toPx(), Offset(43.dp.toPx(), 0f))
        }
        Surface(
            Modifier.align(Alignment.CenterEnd).offset(0.dp, (-10).dp),
            shape = MaterialTheme.shapes.extraSmall,
            color = primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            Text(
                DayFormat.clock(instant, zone),
                Modifier.padding(4.dp, 2.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
