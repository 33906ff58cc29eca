/*
 * Draws the cards of a day timeline in Compose. TimelineCard places one entry as an absolutely
 * offset, clickable box, then picks its inner content from the placement flags and width: pill,
 * sleep underlay, computer session, narrow, or wide. The renderers share EntryIcon, the title and
 * caption text styles, and text helpers such as mainValue, displayTitle and extraLine.
 * entryDescription builds the spoken text from the same title, time, value and comment count that
 * the card shows. PhoneGroupCard draws a group of phone entries as one card with a joined
 * description. Placement numbers are floats read as dp, and text sizes scale with the preview's
 * scale preference.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.MonitorWeight
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant

/**
 * Covers sleep, meal, exercise and note layouts, and treats an entry with no layout as a note.
 * Every other layout gets null, which makes EntryIcon fall back to entryVector.
 */
private fun entryDrawable(e: DayEntry): Int? = when {
    e.layout == TimelineKind.SLEEP -> R.drawable.ic_sleep
    e.layout == TimelineKind.MEAL -> R.drawable.ic_meal
    e.layout == TimelineKind.EXERCISE -> R.drawable.ic_workout
    e.layout == TimelineKind.NOTE || e.layout == null -> R.drawable.ic_note
    else -> null
}

/**
 * Order matters here. The "plannedExercise" kind is checked before the PLAN layout, so a planned
 * exercise with a PLAN layout gets EventNote instead of Event. Hydration is matched by style key,
 * and anything unmatched falls through to MonitorWeight.
 */
private fun entryVector(e: DayEntry): ImageVector = when {
    e.layout == TimelineKind.PHONE -> Icons.Filled.Smartphone
    e.layout == TimelineKind.COMPUTER -> Icons.Outlined.Computer
    e.kind == "plannedExercise" -> Icons.Outlined.EventNote
    e.layout == TimelineKind.PLAN -> Icons.Outlined.Event
    e.layout == TimelineKind.MINDFULNESS -> Icons.Outlined.SelfImprovement
    e.styleKey == "kind:HYDRATION" -> Icons.Outlined.WaterDrop
    else -> Icons.Outlined.MonitorWeight
}

/**
 * The icon has a null content description because the surrounding card's semantics already carry
 * the full entry description.
 */
@Composable
fun EntryIcon(e: DayEntry, modifier: Modifier, tint: Color) {
    val drawable = entryDrawable(e)
    if (drawable != null) {
        Icon(painterResource(drawable), null, modifier = modifier, tint = tint)
    } else {
        Icon(entryVector(e), null, modifier = modifier, tint = tint)
    }
}

/**
 * Builds the accessibility text from up to four parts: title, time, main value and comment count.
 * Each part may be null, and null parts are dropped before the rest are joined with ", ".
 */
fun entryDescription(e: DayEntry, english: Boolean): String {
    // Falls back to "UTC" when the entry has no timing or its timing has no zone.
    val zone = e.timing?.zone ?: "UTC"
    // The time label uses the first element of allDay when it is set, otherwise the formatted
    // start–end range, and otherwise the subtitle when there is no timing at all.
    val timeLabel = e.timing?.takeIf { it.allDay != null }?.let {
        (if (english) "all day " else "весь день ") + it.allDay!!.first
    } ?: e.timing?.let { DayFormat.range(it.start, it.end, zone) } ?: e.subtitle
    // Plan entries get a "Plan: " prefix. A planned exercise that still has its default title is
    // the exception, and keeps the bare title.
    val title = if (e.layout == TimelineKind.PLAN && !(e.kind == "plannedExercise" && e.titleDefault)) {
        (if (english) "Plan: " else "План: ") + displayTitle(e, english)
    } else displayTitle(e, english)
    // A zero comment count becomes null through takeIf, so entries without comments add nothing to
    // the description.
    val comments = e.commentItems.size.takeIf { it > 0 }?.let {
        (if (english) "comments: " else "комментарии: ") + it
    }
    return listOfNotNull(title, timeLabel, mainValue(e, english), comments).joinToString(", ")
}

/**
 * Clips to the rounded shape and then fills it, using the override colour if given and paint.fill
 * otherwise. The outline depends on paint.outline: "DASHED" draws a custom dashed rectangle,
 * "NONE" draws no outline, and any other value draws a solid border of paint.width dp in the
 * accent colour.
 */
@Composable
fun Modifier.entrySurface(paint: EntryPaint, radius: Dp, background: Color? = null): Modifier {
    val shape = RoundedCornerShape(radius)
    val base = clip(shape).background(background ?: paint.fill, shape)
    return when (paint.outline) {
        "DASHED" -> base.drawWithContent {
            // The content is drawn first so that the dashed outline is painted on top of the
            // card's children.
            drawContent()
            val w = paint.width.dp.toPx()
            val half = w / 2
            // Dashes are 6 dp long with 4 dp gaps, converted to pixels at draw time.
            val r = radius.toPx()
            // Inset by half the stroke so the dashed outline stays inside the card.
            drawRoundRect(
                color = paint.accent,
                topLeft = Offset(half, half),
                size = Size(size.width - w, size.height - w),
                cornerRadius = CornerRadius(r),
                style = Stroke(w, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))),
            )
        }
        "NONE" -> base
        else -> base.border(paint.width.dp, paint.accent, shape)
    }
}

/**
 * An outer box is sized for touch and carries the semantics and click handling. An inner box,
 * centred in it, is the visible card. Narrow cards and pills can therefore have a larger hit area
 * than their painted surface.
 */
@Composable
internal fun TimelineCard(
    p: TimelinePlacement,
    e: DayEntry,
    scale: TimelineScale,
    english: Boolean,
    contentOffset: () -> Float,
    sleepExpanded: Boolean?,
    onToggleSleep: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The paint is resolved from the style key and drives the fill, outline, accent, text and
    // caption colours.
    val paint = entryPaint(e.styleKey)
    val preferences = LocalPreviewPreferences.current
    val density = LocalDensity.current
    val scalePref = preferences.scale.toFloat()
    // The font scale is floored at 1, so a system font scale below 1 never shrinks the height
    // thresholds that use s.
    val fontScale = density.fontScale.coerceAtLeast(1f)
    // s combines font scale and the scale preference. It is multiplied into the wide-content
    // height thresholds and passed to SleepContent as fontScale.
    val s = fontScale * scalePref
    // Pills get a minimum touch height of 44; the slot is lifted to keep the pill centered.
    val slotLift = if (p.pill) ((44 - p.cardHeight) / 2f).coerceAtLeast(0f) else 0f
    // Example: a pill 30 wide becomes 44 wide. The offset below then moves x left by (44 − 30) / 2
    // = 7, so the visual card stays where the placement put it.
    val width = if (p.pill || p.width < 44f) p.width.coerceAtLeast(44f) else p.width
    // Compact means the entry shares its row with other columns or is narrower than 160. It
    // selects NarrowContent and the 12 dp corner radius.
    val compact = p.columns > 1 || p.width < 160f
    val plan = e.layout == TimelineKind.PLAN
    // Example of slotLift: a pill with cardHeight 20 gets slotLift 12. The outer box then starts
    // 12 above p.top and is 20 + 24 = 44 tall.
    Box(
        modifier = Modifier
            .offset(x = (p.x - (width - p.width) / 2f).dp, y = (p.top - slotLift).dp)
            .width(width.dp)
            .height((p.cardHeight + 2 * slotLift).dp)
            .semantics { contentDescription = entryDescription(e, english); role = Role.Button }
            .combinedClickable(
                onLongClickLabel = if (english) "Entry actions" else "Действия с записью",
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .testTag("entry-${uuid(e.id)}"),
    ) {
        // A pill narrower than 56 is painted as a cardHeight × cardHeight square. Other cards use
        // the placement width, so the widened touch area is not painted. A plan card whose fill is
        // fully transparent gets feedSheetColor as its background.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(if (p.pill && p.width < 56f) p.cardHeight.dp else p.width.dp)
                .height(p.cardHeight.dp)
                .entrySurface(
                    paint = paint,
                    radius = if (compact && !p.pill) 12.dp else 14.dp,
                    background = if (plan && paint.fill.alpha == 0f) feedSheetColor() else null,
                ),
        ) {
            // The first matching branch wins. A sleep underlay therefore gets SleepContent even
            // when it is compact, while a sleep entry that is not an underlay falls through to the
            // narrow or wide layout.
            when {
                // The width passed to PillContent matches the inner box width chosen above.
                p.pill -> PillContent(e, paint, if (p.pill && p.width < 56f) p.cardHeight else p.width, scalePref, english)
                p.underlay && e.layout == TimelineKind.SLEEP ->
                    SleepContent(p, e, paint, scale, sleepExpanded, onToggleSleep, english, s, scalePref)
                e.layout == TimelineKind.COMPUTER -> ComputerContent(p, e, paint, english)
                compact -> NarrowContent(e, paint, p.width, p.cardHeight, scalePref, english)
                else -> {
                    // The content may slide no lower than the point where the taller of these two
                    // heights still fits. Notes at least 72 × s tall reserve 64 × s so their text
                    // line stays inside the card.
                    val requiredHeight = scale.minimumHeight(p.item)
                    val paddedHeight = if (e.layout == TimelineKind.NOTE && p.cardHeight >= 72 * s) {
                        64 * s
                    } else 0f
                    val minHeight = maxOf(requiredHeight, paddedHeight)
                    // clipToBounds stops wide content shifted by contentOffset from drawing
                    // outside the card.
                    Box(Modifier.fillMaxSize().clipToBounds()) {
                        // appRows example: with s = 1 and cardHeight 130, the count is (130 − 52)
                        // / 20 = 3.9, truncated to 3. Cards under 90 × s get 0. In WideContent a
                        // non-zero value only hides the note's text line.
                        WideContent(
                            entry = e,
                            paint = paint,
                            english = english,
                            scale = scalePref,
                            modifier = Modifier.offset {
                                // contentOffset is read inside the offset lambda, which Compose
                                // runs during placement, so a changing offset re-places the
                                // content without recomposing it. Example: cardHeight 200 and
                                // minHeight 60 clamp the offset to 0..140. A card shorter than
                                // minHeight clamps it to 0.
                                IntOffset(
                                    0,
                                    contentOffset().coerceIn(0f, (p.cardHeight - minHeight).coerceAtLeast(0f)).dp.roundToPx(),
                                )
                            },
                            appRows = if (p.cardHeight >= 90 * s) {
                                ((p.cardHeight - 52 * s) / (20 * s)).toInt()
                            } else 0,
                            showText = p.cardHeight >= 72 * s,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The line height is four units above the font size, both scaled. For example, title(14f, 1.2f)
 * gives 16.8 sp text with a 21.6 sp line height. The "tnum" feature selects tabular figures, so
 * digits have equal widths.
 */
fun title(size: Float, scale: Float): TextStyle {
    return TextStyle(
        fontSize = (size * scale).sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = onest,
        fontFeatureSettings = "tnum",
        lineHeight = ((size + 4f) * scale).sp,
    )
}

/**
 * Uses the same sizing and tabular figures as title, but with the default font weight.
 */
fun caption(size: Float, scale: Float): TextStyle {
    return TextStyle(
        fontSize = (size * scale).sp,
        fontFamily = onest,
        fontFeatureSettings = "tnum",
        lineHeight = ((size + 4f) * scale).sp,
    )
}

/**
 * Stacks up to four lines. The first is icon, title and optional value. The second is a caption
 * with correction and comment markers. Then an optional extra line, and for notes the first text
 * line. Besides the clamp applied outside, height handling is limited to the showText and appRows
 * switches.
 */
@Composable
private fun WideContent(
    entry: DayEntry,
    paint: EntryPaint,
    english: Boolean,
    scale: Float,
    modifier: Modifier,
    appRows: Int = 0,
    showText: Boolean = true,
    withValue: Boolean = true,
) {
    // The value may be null, in which case the header row shows no value.
    val value = mainValue(entry, english)
    val timing = entry.timing
    Column(
        modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            EntryIcon(entry, Modifier.size(16.dp), paint.accent)
            // Deleted entries keep their title but draw it struck through.
            Text(
                displayTitle(entry, english),
                modifier = Modifier.weight(1f),
                color = paint.text,
                textDecoration = if (entry.status == "deleted") TextDecoration.LineThrough else null,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = title(14f, scale),
            )
            // When withValue is true and the value exists, the value sits at the right end of the
            // header row. The title's weight makes the title truncate before the value does.
            if (withValue && value != null) Text(value, color = paint.accent, maxLines = 1, style = title(13f, scale))
        }
        val deleted = entry.status == "deleted"
        // The caption follows a priority order. Deleted status overrides any timing, an all-day
        // timing comes before a timed range, and the subtitle is used only when there is no
        // timing.
        val caption = when {
            deleted -> if (english) "Deleted in the source" else "Удалено в источнике"
            // An all-day timing is always captioned as a plan, whatever the entry's layout.
            timing?.allDay != null -> if (english) "All day · Plan" else "Весь день · План"
            // A timed range gets a " · Plan" suffix only for the PLAN layout.
            timing != null -> DayFormat.range(timing.start, timing.end, timing.zone) +
                if (entry.layout == TimelineKind.PLAN) (if (english) " · Plan" else " · План") else ""
            else -> entry.subtitle
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(caption, modifier = Modifier.weight(1f), color = paint.caption, overflow = TextOverflow.Ellipsis, maxLines = 1, style = caption(12f, scale))
            // Shows a small edit icon when the timing has been corrected by hand.
            if (timing != null && timing.corrected) {
                Icon(Icons.Outlined.Edit, contentDescription = if (english) "Time corrected manually" else "Время исправлено вручную", modifier = Modifier.size(12.dp), tint = paint.caption)
            }
            // Shows a chat icon followed by the comment count, only when the entry has comments.
            if (entry.commentItems.isNotEmpty()) {
                Icon(
                    Icons.AutoMirrored.Outlined.Chat,
                    contentDescription = if (english) "Comments" else "Комментарии",
                    modifier = Modifier.size(12.dp),
                    tint = paint.caption,
                )
                Text(entry.commentItems.size.toString(), color = paint.caption, style = caption(11f, scale))
            }
        }
        // The extra line appears only for meals with facts and for running with a valid distance;
        // otherwise extraLine returns null and nothing is drawn.
        if (showText) extraLine(entry, english)?.let { line ->
            Text(
                line,
                color = paint.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = caption(10f, scale).copy(lineHeight = (12f * scale).sp),
            )
        }
        val text = entry.text
        // First non-blank line of a note, only when no app rows take the space.
        if (showText && entry.layout == TimelineKind.NOTE && !text.isNullOrBlank() && appRows == 0) {
            // take(512) limits how much of a long note is split into lines. If those first 512
            // characters are all blank, the line shown is empty.
            Text(
                text.take(512).lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
                color = paint.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = caption(13f, scale),
            )
        }
    }
}

/**
 * Builds a one-line detail: protein, fat and carbohydrate amounts for meals, or distance with
 * optional pace for running. Every other entry returns null.
 */
fun extraLine(e: DayEntry, english: Boolean): String? {
    if (e.layout == TimelineKind.MEAL) {
        // A meal without meal facts yields no line.
        val m = e.core?.facts?.meal ?: return null
        return if (english)
            "P ${foodAmount(m.protein)} · F ${foodAmount(m.fat)} · C ${foodAmount(m.carbs)} g"
        else
            "Б ${foodAmount(m.protein)} · Ж ${foodAmount(m.fat)} · У ${foodAmount(m.carbs)} г"
    }
    if (e.layout == TimelineKind.EXERCISE && e.styleKey == "activity:running") {
        // Rejects a distance that is NaN, infinite or negative. Such a run yields no line.
        val meters = e.amount?.meters?.takeIf { it.isFinite() && it >= 0 } ?: return null
        // The duration is counted in seconds, only when the distance is positive and the end is
        // after the start. The positive distance also keeps the pace division below away from
        // zero.
        val duration = if (meters > 0) e.timing?.end?.takeIf { it > e.timing.start }?.let {
            Duration.between(e.timing.start, it).toMillis() / 1000.0
        } else null
        // Pace is seconds per kilometre. Example: 5000 m in 1500 s gives 1500 / 5 = 300, which is
        // passed to LegacyFormat.pace.
        val pace = duration?.let { " · ${LegacyFormat.pace(it / (meters / 1000))}${if (english) " /km" else " /км"}" }.orEmpty()
        // When no duration is available, only the distance is returned.
        return DayFormat.km(meters, english) + pace
    }
    return null
}

/**
 * Content grows in steps by width. Under 56 it shows only the icon. From 56 it adds a primary
 * line. From 96 the icon gets a title beside it, and a secondary line is added when height is at
 * least 64 × scale, where scale is the preference only.
 */
@Composable
private fun NarrowContent(
    entry: DayEntry,
    paint: EntryPaint,
    width: Float,
    height: Float,
    scale: Float,
    english: Boolean,
) {
    val timing = entry.timing
    val value = mainValue(entry, english)
    val plan = entry.layout == TimelineKind.PLAN
    // The range is an empty string when the entry has no timing.
    val range = timing?.let { DayFormat.range(it.start, it.end, it.zone) }.orEmpty()

    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = if (width < 96f) 5.dp else 7.dp, vertical = 5.dp)
            .clipToBounds(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        if (width >= 96f) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            EntryIcon(entry, Modifier.size(16.dp), paint.accent)
            Text(displayTitle(entry, english), color = paint.text, overflow = TextOverflow.Ellipsis, maxLines = 1, style = title(13f, scale))
        } else {
            EntryIcon(entry, Modifier.size(16.dp), paint.accent)
        }
        if (width >= 56f) {
            // Plans show their start time when narrower than 96 and the full range otherwise.
            // Other entries show the main value, or the range when there is no value.
            val primary = when {
                plan -> if (width < 96f) timing?.let { DayFormat.clock(it.start, it.zone) }.orEmpty() else range
                else -> value ?: range
            }
            Text(
                primary,
                color = if (plan) paint.caption else paint.accent,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = title(12f, scale),
            )
        }
        if (width >= 96f && height >= 64 * scale) {
            // For plans, the secondary line is the word "plan" in the accent colour. Otherwise it
            // is the range in the caption colour.
            val secondary = when {
                plan -> if (english) "plan" else "план"
                else -> range
            }
            Text(
                secondary,
                color = if (plan) paint.accent else paint.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = if (plan) title(12f, scale) else caption(12f, scale),
            )
        }
    }
}

/**
 * Under width 56 the pill shows only the icon. Otherwise it lays out icon, optional title and
 * value in a row.
 */
@Composable
private fun PillContent(e: DayEntry, paint: EntryPaint, width: Float, scale: Float, english: Boolean) {
    val value = mainValue(e, english)
    // Below width 96 the value is cut at its first space. For example, a value such as "8.2 km"
    // would become "8.2".
    val compact = if (value != null && width < 96f) value.substringBefore(' ') else value
    Box(Modifier.fillMaxSize().testTag("pill-${uuid(e.id)}"), contentAlignment = Alignment.Center) {
        if (width < 56f) {
            EntryIcon(e, Modifier.size(14.dp), paint.accent)
        } else {
            // Rough estimate of the room left for the title next to the icon and value.
            val titleWidth = width - 38f - (compact?.length ?: 0) * 7f * scale
            // Example: width 120, scale 1 and a six-character value give 120 − 38 − 42 = 40, so
            // the title is shown. A pill with no value always shows its title.
            val showTitle = compact == null || titleWidth >= 40f
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                EntryIcon(e, Modifier.size(14.dp), paint.accent)
                if (showTitle) {
                    Text(
                        displayTitle(e, english),
                        modifier = Modifier.weight(1f),
                        color = paint.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = title(12f, scale),
                    )
                }
                // When the title is hidden, the value takes the row's weight, so it fills the
                // space and ellipsizes there.
                compact?.let {
                    Text(
                        it,
                        modifier = if (showTitle) Modifier else Modifier.weight(1f),
                        color = paint.accent,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = title(12f, scale),
                    )
                }
            }
        }
    }
}

@Composable
private fun ComputerContent(placement: TimelinePlacement, entry: DayEntry, paint: EntryPaint, english: Boolean) {
    // Uses the optional content bounds when present and falls back to the card's own top, bottom
    // and width.
    val top = placement.contentTop ?: placement.top
    val height = (placement.contentBottom ?: placement.top + placement.cardHeight) - top
    val width = placement.contentWidth ?: placement.width
    // Areas narrower than 24 or shorter than 18 render nothing.
    if (width < 24f || height < 18f) return
    // The offset is relative to the card top, because the content box is laid out inside the card.
    DeviceSessionContent(listOf(entry), paint, width, height, english, Modifier
        .offset(x = placement.contentLeft.dp, y = (top - placement.top).dp)
        .width(width.dp)
        .height(height.dp)
        .clipToBounds())
}

/**
 * A null sleepExpanded hides the toggle and counts as expanded, since only false collapses the
 * card. The stage strip, folded row and expanded content all depend on this state.
 */
@Composable
private fun SleepContent(
    placement: TimelinePlacement,
    entry: DayEntry,
    paint: EntryPaint,
    scale: TimelineScale,
    sleepExpanded: Boolean?,
    onToggle: () -> Unit,
    english: Boolean,
    fontScale: Float,
    scalePref: Float,
) {
    val preferences = LocalPreviewPreferences.current
    val expanded = sleepExpanded != false
    val stages = entry.core?.stages.orEmpty()
    // The stage strip is drawn only when the card is expanded, stages are enabled in preferences,
    // stages exist, and the card is at least sixty minutes tall on the timeline scale.
    if (expanded && preferences.stages && stages.isNotEmpty() && placement.cardHeight >= scale.pixelsPerMinute * 60) {
        Canvas(Modifier.fillMaxSize().testTag("sleep-stages-${uuid(entry.id)}")) {
            // Stages are drawn as a narrow vertical strip along the right edge.
            val strip = 8.dp.toPx()
            stages.forEach { stage ->
                val top = scale.y(Instant.ofEpochSecond(stage.start, stage.startNano.toLong())) - placement.top
                val bottom = scale.y(Instant.ofEpochSecond(stage.end, stage.endNano.toLong())) - placement.top
                if (bottom > top) drawRect(
                    stageColor(stage.stage, preferences),
                    topLeft = Offset(size.width - strip - 4.dp.toPx(), top.dp.toPx()),
                    size = Size(strip, (bottom - top).dp.toPx()),
                )
            }
        }
    }
    // When stages are shown, the expanded row keeps 14 dp of end padding, enough for the 8 dp
    // strip plus its 4 dp gap.
    val showingAutosleep = stages.isNotEmpty() && preferences.stages
    // The toggle renders only when sleepExpanded is non-null. It is a 44 dp button whose icon and
    // label follow the current state.
    val toggle: @Composable () -> Unit = {
        sleepExpanded?.let {
            IconButton(onClick = onToggle, modifier = Modifier.size(44.dp).testTag("toggle-sleep")) {
                Icon(
                    if (it) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = if (it) {
                        if (english) "Collapse sleep" else "Свернуть сон"
                    } else {
                        if (english) "Expand sleep" else "Развернуть сон"
                    },
                    tint = paint.accent,
                )
            }
        }
    }
    // Content starts after placement.contentLeft.
    Box(Modifier.fillMaxSize().padding(start = placement.contentLeft.dp)) {
        if (!expanded) {
            val range = entry.timing?.let { DayFormat.range(it.start, it.end, it.zone) }.orEmpty()
            val value = mainValue(entry, english)
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            val titleStyle = title(14f, scalePref)
            val captionStyle = caption(12f, scalePref)
            // The value is shown only if it still fits beside the title, range and toggle.
            val showValue = if (value != null) {
                // Example: width 360, contentLeft 40, a range 90 wide and a value 50 wide leave
                // 360 − 40 − 105 − 90 − 50 = 75. That is at least 56 × fontScale when fontScale is
                // 1, so the value shows. The measurement is remembered per inputs, so it is not
                // repeated on each recomposition.
                remember(range, value, scalePref, fontScale, density, placement.width, placement.contentLeft) {
                    placement.width - placement.contentLeft - 105f -
                        textWidth(density, measurer, range, captionStyle) - textWidth(density, measurer, value, title(13f, scalePref)) >= 56f * fontScale
                }
            } else false
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(scale.foldedHeader.dp)
                    .padding(start = 11.dp, end = 2.dp)
                    .testTag("sleep-folded-row"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                EntryIcon(entry, Modifier.size(16.dp), paint.accent)
                // The title's weight with fill set to false keeps the range right after the title,
                // and the title ellipsizes first when space runs out.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        displayTitle(entry, english),
                        modifier = Modifier.weight(1f, fill = false),
                        color = paint.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = titleStyle,
                    )
                    Text(range, modifier = Modifier.testTag("sleep-range"), color = paint.caption, softWrap = false, maxLines = 1, style = captionStyle)
                }
                // The non-null assertion holds because showValue can only be true when value is
                // non-null.
                if (showValue) Text(value!!, color = paint.accent, softWrap = false, maxLines = 1, style = title(13f, scalePref))
                toggle()
            }
        } else if (placement.cardHeight >= 28 * fontScale) {
            // Reached only when the card is expanded and at least 28 × fontScale tall. A shorter
            // expanded card shows nothing here besides any stage strip.
            Row(
                modifier = Modifier.fillMaxWidth().padding(end = if (showingAutosleep) 14.dp else 0.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // This call uses the defaults, so the value, extra line and note text stay enabled
                // and appRows is 0.
                WideContent(
                    entry,
                    paint,
                    english,
                    scalePref,
                    Modifier.weight(1f),
                )
                toggle()
            }
        }
    }
}

/**
 * Measures the text as a single unwrapped line and returns its width as a dp value, so it can be
 * compared with placement floats, which are dp.
 */
private fun textWidth(
    density: Density,
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
) = with(density) { measurer.measure(text, style, maxLines = 1, softWrap = false).size.width.toDp().value }

/**
 * The card takes its position and width from the first placement in g.entries, so that list must
 * not be empty. Its height spans g.top to g.bottom. The paint is always the APP_USAGE style, and
 * the description joins each entry's description with ". ".
 */
@Composable
internal fun PhoneGroupCard(g: PhoneCardGroup, entries: List<DayEntry>, english: Boolean, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    val first = g.entries.first()
    val paint = entryPaint("kind:APP_USAGE")
    val height = g.bottom - g.top
    val description = entries.joinToString(". ") { entryDescription(it, english) }
    Box(
        Modifier
            .offset(x = first.x.dp, y = g.top.dp)
            .width(first.width.dp)
            .height(height.dp)
            .entrySurface(paint, 12.dp)
            .semantics {
                contentDescription = description
                role = Role.Button
            }
            .combinedClickable(
                onLongClickLabel = if (english) "Entry actions" else "Действия с записью",
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .testTag("phone-${first.item.key}"),
    ) {
        DeviceSessionContent(entries, paint, first.width, height, english)
    }
}
