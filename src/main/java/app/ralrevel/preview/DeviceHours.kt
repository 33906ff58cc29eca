/*
 * Splits a day window into clock hours in the view's zone, credits each hour with a share of every
 * timed entry's active time, and draws those totals as a row of bars. deviceHours walks from the
 * start instant's truncated local hour up to the window end, clipping the first and last hour to
 * the window. For each entry, it prorates active seconds by how much of the session falls inside
 * the clipped hour. DeviceHours caches that list, scales bar heights against the busiest hour,
 * labels a subset of hours, and adds a note when any hour was estimated.
 */
package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.sequences.generateSequence

/**
 * Returns one element per hour that starts before the window end, so a 09:30–11:10 window yields
 * hours 09, 10 and 11 with clipped spans of 30, 60 and 10 minutes. A window whose end is not after
 * the first hour's start yields an empty list.
 */
fun deviceHours(view: DayView, entries: List<DayEntry>): List<DeviceHour> =
    run {
        val dayStart = Instant.ofEpochSecond(view.start, view.startNano.toLong())
        val dayEnd = Instant.ofEpochSecond(view.end, view.endNano.toLong())
        val firstHour = dayStart.atZone(ZoneId.of(view.zone)).truncatedTo(ChronoUnit.HOURS)
        // ZonedDateTime.plusHours steps along the instant timeline, so across an offset change
        // every hour stays 60 minutes while the local hour numbers may repeat or skip.
        generateSequence(firstHour) { current -> current.plusHours(1) }
            .takeWhile { current -> current.toInstant() < dayEnd }
            .map { hour ->
                val clippedStart = maxOf(dayStart, hour.toInstant())
                val clippedEnd = minOf(dayEnd, hour.plusHours(1).toInstant())
                var total = 0.0
                var estimated = false
                entries.forEach { entry ->
                    val timing = entry.timing ?: return@forEach
                    val sessionEnd = timing.end ?: return@forEach
                    val sessionStart = maxOf(clippedStart, timing.start)
                    val endForOverlap = minOf(clippedEnd, sessionEnd)
                    // Sessions that only touch the hour at a boundary are skipped. Reaching past
                    // this line also implies the session has positive length, so totalSeconds is
                    // never zero below.
                    if (endForOverlap <= sessionStart) return@forEach
                    val totalDuration = Duration.between(timing.start, sessionEnd)
                    val activeNanos = entry.amount?.activeNanos ?: 0L
                    val activeSeconds = activeNanos / 1_000_000_000.0
                    val totalSeconds = totalDuration.seconds + totalDuration.nano / 1_000_000_000.0
                    // Marks the hour estimated only when the session reaches outside this hour and
                    // its active time is a partial, non-zero fraction of its length. In that case,
                    // the prorated split is an assumption rather than a measured split.
                    if (totalDuration > Duration.between(sessionStart, endForOverlap) &&
                        activeSeconds > 0 &&
                        activeSeconds < totalSeconds
                    ) {
                        estimated = true
                    }
                    val overlapDuration = Duration.between(sessionStart, endForOverlap)
                    val overlapSeconds =
                        overlapDuration.seconds + overlapDuration.nano / 1_000_000_000.0
                    // Active time is shared out in proportion to the part of the session inside this hour.
                    total += activeSeconds * (overlapSeconds / totalSeconds)
                }
                DeviceHour(hour, total, estimated)
            }.toList()
    }

@Composable
fun DeviceHours(view: DayView, entries: List<DayEntry>, color: Color) {
    // Recomputes only when a window field or the entries list changes, not on every recomposition.
    val hours =
        remember(view.start, view.startNano, view.end, view.endNano, view.zone, entries) {
            deviceHours(view, entries)
        }
    // With no hours, neither the bars nor the estimate note is shown.
    if (hours.isEmpty()) return
    // The floor of 1.0 keeps the scale finite on a day with no activity; in that case every bar
    // falls to the 2 dp empty height.
    val maximum = hours.maxOf { it.seconds }.coerceAtLeast(1.0)
    val locale = english()
    val empty = MaterialTheme.colorScheme.outlineVariant
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // When a column gets less than 9 dp of width, labels thin out to every sixth hour instead
        // of every third.
        val labelStep = if (maxWidth / hours.size < 9.dp) 6 else 3
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            hours.forEach { hour ->
                val amount = DayFormat.duration((hour.seconds * 1_000_000_000).toLong(), locale)
                val hourInstant = hour.hour.toInstant()
                val clock = DayFormat.clock(hourInstant, view.zone)
                Column(
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = false) {
                            // The description includes the zone offset, so repeated local hours
                            // around an offset change remain distinguishable.
                            contentDescription = "$clock (${hour.hour.offset}), $amount"
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .padding(horizontal = 1.dp),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // Example: with a maximum of 3600 s, an hour with 900 s gets 14 dp. Any
                        // non-zero hour gets at least 3 dp, so it stays visibly taller than the 2
                        // dp placeholder drawn in the outline colour.
                        val height =
                            if (hour.seconds > 0) (56f * hour.seconds / maximum).toFloat().coerceAtLeast(3f) else 2f
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .height(height.dp)
                                .background(
                                    color = if (hour.seconds > 0) color else empty,
                                    shape = RoundedCornerShape(2.dp),
                                ),
                        )
                    }
                    // The test uses the local hour of the ZonedDateTime, so the labelled hours
                    // follow wall-clock time in the view's zone.
                    if (hour.hour.hour % labelStep == 0) {
                        Text(
                            clock.take(2),
                            Modifier.wrapContentWidth(unbounded = true),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // A single note below the chart covers every hour flagged by deviceHours.
    if (hours.any { it.estimated }) {
        Text(
            tr(
                "Для сеансов на стыке часов активное время распределено пропорционально.",
                "Active time for sessions spanning hours is distributed proportionally.",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
