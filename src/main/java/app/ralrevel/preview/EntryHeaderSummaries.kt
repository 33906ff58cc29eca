/*
 * Decides whether a day entry gets a header summary on its detail card, and draws that summary
 * according to the entry's layout. The layouts are sleep totals with an optional stage bar and
 * list, meal calories and macros, exercise distance with running time and pace, stacked plan rows,
 * an active-versus-pause bar for computer and phone sessions, a single note part, or a single hero
 * metric. hasEntryHeaderSummary is a plain function that checks per-layout conditions much like
 * the branches EntryCardSummary picks, so a caller can test first and then compose. Both functions
 * keep an end instant only when it falls strictly after the start. weightDeltaLabel is separate:
 * it builds a localized text comparing two weight measurements.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Returns true when the entry has data for a header summary. Meal entries always qualify. Sleep
 * needs a usable interval. Exercise needs a timing plus either a finite non-negative distance or a
 * usable end. Plans and calendar entries need any one of several facts. Notes need a single note
 * part. Other layouts need an amount, or, for mindfulness, a usable interval.
 */
internal fun hasEntryHeaderSummary(
    e: DayEntry,
    singleNotePart: String?,
): Boolean {
    val timing = e.timing
    // A zero-length or reversed interval counts as having no end, so a duration derived from it is
    // never zero or negative.
    val end = timing?.end?.takeIf { it > timing.start }
    return when {
        e.layout == TimelineKind.MEAL -> true
        e.layout == TimelineKind.SLEEP -> timing != null && end != null
        e.layout == TimelineKind.EXERCISE -> timing != null && (e.amount?.meters?.takeIf { it.isFinite() && it >= 0.0 } != null || end != null)
        // A "calendar" kind qualifies whatever its layout, but only after the meal, sleep and
        // exercise branches above have failed to match.
        e.layout == TimelineKind.PLAN || e.kind == "calendar" -> {
            val core = e.core
            val facts = core?.facts
            timing?.allDay != null ||
                (timing != null && end != null) ||
                facts?.calendar != null ||
                facts?.assistantPlan == true ||
                facts?.location?.isNotBlank() == true ||
                e.text?.isNotBlank() == true
        }
        e.layout == TimelineKind.COMPUTER || e.layout == TimelineKind.PHONE -> {
            e.amount?.activeNanos != null ||
                timing != null && end != null ||
                e.amount?.kcal != null ||
                e.subtitle.isNotBlank()
        }
        e.layout == TimelineKind.NOTE -> singleNotePart != null
        else ->
            timing != null && end != null && e.layout == TimelineKind.MINDFULNESS ||
                e.amount != null
    }
}

/**
 * Picks one summary per entry. Branch order matters: sleep and exercise branches apply only with
 * their timing conditions met, so such entries otherwise fall through to later branches and can
 * end in the generic hero metric.
 */
@Composable
internal fun EntryCardSummary(
    e: DayEntry,
    paint: EntryPaint,
    english: Boolean,
    singleNotePart: String?,
) {
    val preferences = LocalPreviewPreferences.current
    val timing = e.timing
    val end = timing?.end?.takeIf { it > timing.start }

    when {
        e.layout == TimelineKind.SLEEP && timing != null && end != null -> {
            SleepHeaderSummary(e.core?.stages.orEmpty(), timing.start, end, preferences.stages, english)
        }
        e.layout == TimelineKind.MEAL -> MealHeaderSummary(e, english)

        e.layout == TimelineKind.EXERCISE && timing != null -> ExerciseHeaderSummary(e, timing.start, end, english)
        e.layout == TimelineKind.PLAN || e.kind == "calendar" ->
            PlanHeaderSummary(e, paint, timing, end, english)
        e.layout == TimelineKind.COMPUTER || e.layout == TimelineKind.PHONE -> {
            SessionHeaderSummary(e, paint, timing, end, english)
        }
        e.layout == TimelineKind.NOTE && singleNotePart != null -> {
            Text(
                singleNotePart,
                modifier = Modifier.testTag("text-part-0"),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        else -> {
            // Mindfulness with a usable interval shows the interval length; everything else uses
            // mainValue, and nothing is drawn when that is null.
            val metric =
                when {
                    timing != null && end != null && e.layout == TimelineKind.MINDFULNESS ->
                        LegacyFormat.duration(Duration.between(timing.start, end).toMillis(), english)
                    else -> mainValue(e, english)
                }
            metric?.let { DetailHero(it) }
        }
    }
}

/**
 * Shows total time in bed, then asleep and awake totals. When showStages is on and segments exist,
 * it also draws a proportional stage bar and a per-stage list with durations and percentages.
 */
@Composable
private fun SleepHeaderSummary(
    stages: List<SleepSegment>,
    start: Instant,
    end: Instant,
    showStages: Boolean,
    english: Boolean,
) {
    val preferences = LocalPreviewPreferences.current
    // Clamped to at least one millisecond so the percentage division below can never divide by
    // zero.
    val totalMillis = Duration.between(start, end).toMillis().coerceAtLeast(1L)
    // Recomputed only when the stage list changes. Each segment's length comes from its epoch
    // seconds plus nanos, and negative lengths count as zero.
    val totals = remember(stages) {
        // Stages 1, 3 and 7 are merged into stage 1.
        stages
            .groupBy { if (it.stage in setOf(1, 3, 7)) 1 else it.stage }
            .mapValues { (_, segments) ->
                segments.sumOf {
                    Duration.between(
                        Instant.ofEpochSecond(it.start, it.startNano.toLong()),
                        Instant.ofEpochSecond(it.end, it.endNano.toLong()),
                    ).toMillis().coerceAtLeast(0L)
                }
            }
    }
    // Asleep time sums stages 2, 4, 5 and 6 only. The merged stage 1 is reported as awake, and
    // stage 0 or any other stage is in neither figure.
    val asleepMillis = totals.filterKeys { it in setOf(2, 4, 5, 6) }.values.sum()
    val awakeMillis = totals[1] ?: 0L
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        DetailHero(LegacyFormat.duration(totalMillis, english))
        Text(
            when {
                stages.isNotEmpty() ->
                    "${if (english) "slept " else "спал "}${LegacyFormat.duration(asleepMillis, english)}${if (english) " · awake " else " · пробуждения "}${LegacyFormat.duration(awakeMillis, english)}"
                english -> "The source did not save sleep stages."
                else -> "Источник не сохранил стадии сна."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (showStages && stages.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("sleep-stages"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Display order of stages, keeping only those with a positive total. Compose weight
            // modifiers reject non-positive weights, so a zero-length stage must never reach the
            // bar.
            val order = listOf(5, 4, 6, 1, 2, 0)
                .filter { (totals[it] ?: 0L) > 0L }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                order.forEach { stage ->
                    Box(
                        Modifier
                            .weight(totals.getValue(stage).toFloat())
                            .fillMaxHeight()
                            .background(stageColor(stage, preferences)),
                    )
                }
                // Time inside the interval that no segment covers becomes a trailing spacer, so
                // each drawn stage keeps its share of the whole interval rather than of the
                // tracked time.
                val gap = totalMillis - totals.values.sum()
                if (gap > 0) {
                    Spacer(Modifier.weight(gap.toFloat()).fillMaxHeight())
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                order.forEach { stage ->
                    val value = totals.getValue(stage)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(10.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(stageColor(stage, preferences)),
                        )
                        Text(
                            stageLabel(stage, english),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            LegacyFormat.duration(value, english),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Integer percentage that truncates. For example, 5,400,000 ms of a
                        // 28,800,000 ms night gives 540,000,000 / 28,800,000 = 18, not 18.75.
                        Text(
                            "${value * 100 / totalMillis} %",
                            modifier = Modifier.widthIn(min = 40.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows calories, an optional portion weight, a macro bar and three macro columns. Meal facts take
 * priority, and the amount's kcal is used only when the meal has no calories.
 */
@Composable
private fun MealHeaderSummary(
    e: DayEntry,
    english: Boolean,
) {
    val meal = e.core?.facts?.meal
    val calories = meal?.calories ?: e.amount?.kcal
    val items = meal?.items.orEmpty()
    // A portion weight is shown only when the meal lists no items.
    val portion = if (items.isEmpty()) meal?.portionGrams else null
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("meal-nutrition"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            DetailHero(
                "${foodAmount(calories)}${if (english) " kcal" else " ккал"}",
                modifier = Modifier.weight(1f),
            )
            portion?.let {
                Text(
                    tr("порция", "portion"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "${foodAmount(it)}${if (english) " g" else " г"}",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        NutritionBar(meal?.protein, meal?.fat, meal?.carbs)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MacroValue(if (english) "Protein" else "Белки", meal?.protein, ProteinColor, Modifier.weight(1f), english)
            MacroValue(if (english) "Fat" else "Жиры", meal?.fat, FatColor, Modifier.weight(1f), english)
            MacroValue(if (english) "Carbs" else "Углеводы", meal?.carbs, CarbsColor, Modifier.weight(1f), english)
        }
    }
}

/**
 * Shows distance, or the duration when there is no distance, as the hero. Running entries with a
 * positive distance and an end also get time and pace facts. Nothing is drawn when neither
 * distance nor end exists.
 */
@Composable
private fun ExerciseHeaderSummary(
    e: DayEntry,
    start: Instant,
    end: Instant?,
    english: Boolean,
) {
    val meters = e.amount?.meters?.takeIf { it.isFinite() && it >= 0.0 }
    // Pace needs a strictly positive distance, since it divides by it; a zero distance still shows
    // as distance text.
    val paceMeters = meters?.takeIf { it > 0.0 }
    val runningFacts = e.styleKey == "activity:running" && paceMeters != null && end != null
    val distanceText = meters?.let { DayFormat.km(it, english) }
        ?: end?.let { LegacyFormat.duration(Duration.between(start, it).toMillis(), english) }
    if (distanceText == null) return
    // At font scales up to 1.3 the facts sit beside the hero in one row. Larger text moves them
    // into their own row below so they do not crowd the distance.
    val compactFacts = LocalDensity.current.fontScale <= 1.3f

    // Called only when runningFacts holds, which guarantees a non-null end and paceMeters, so both
    // non-null assertions inside cannot fail.
    @Composable
    fun facts() {
        val durationSeconds = Duration.between(start, end!!).toMillis() / 1_000.0
        Column {
            Text(
                LegacyFormat.compact(start, end),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                if (english) "time" else "время",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Column {
            // Seconds per kilometre: for example, 1,800 s over 5,000 m gives 1,800 × 1,000 / 5,000
            // = 360.
            Text(
                LegacyFormat.pace(durationSeconds * 1_000.0 / paceMeters!!),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                if (english) "pace, min/km" else "темп, мин/км",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("event-main-value"),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        DetailHero(distanceText, Modifier.weight(1f))
        if (runningFacts && compactFacts) {
            facts()
        }
    }
    if (runningFacts && !compactFacts) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            facts()
        }
    }
}

/**
 * Stacks up to four optional rows: duration, calendar, place and description. hasPreviousRow puts
 * a divider between consecutive rows but never above the first shown row.
 */
@Composable
private fun PlanHeaderSummary(
    e: DayEntry,
    paint: EntryPaint,
    timing: EntryTiming?,
    end: Instant?,
    english: Boolean,
) {
    val core = e.core
    val facts = core?.facts
    val colors = MaterialTheme.colorScheme
    Column(modifier = Modifier.fillMaxWidth()) {
        val duration =
            when {
                // A non-null allDay value takes precedence over any interval and shows the all-day
                // label instead of a length.
                timing?.allDay != null -> if (english) "All day" else "Весь день"
                timing != null && end != null -> LegacyFormat.duration(Duration.between(timing.start, end).toMillis(), english)
                else -> null
            }
        var hasPreviousRow = false
        if (duration != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                DetailHero(duration)
                Text(
                    if (english) "plan" else "план",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = paint.accent,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            hasPreviousRow = true
        }
        // An explicit calendar name wins. Otherwise assistant-created plans get the assistant
        // label, and with neither the calendar row is omitted.
        val calendar =
            facts?.calendar ?: if (facts?.assistantPlan == true) {
                tr("Помощник RalreVel", "RalreVel assistant")
            } else {
                null
            }
        if (calendar != null) {
            if (hasPreviousRow) HorizontalDivider(color = colors.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.CalendarToday,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.onSurfaceVariant,
                )
                Text(
                    tr("Календарь", "Calendar"),
                    modifier = Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(paint.accent),
                    )
                    Text(
                        calendar,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            hasPreviousRow = true
        }
        val place = facts?.location?.takeIf { it.isNotBlank() }
        if (place != null) {
            if (hasPreviousRow) HorizontalDivider(color = colors.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.onSurfaceVariant,
                )
                Text(
                    tr("Место", "Place"),
                    modifier = Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    place,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            hasPreviousRow = true
        }
        val body = e.text?.takeIf { it.isNotBlank() }
        if (body != null) {
            if (hasPreviousRow) HorizontalDivider(color = colors.outlineVariant)
            Box(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)) {
                CalendarDescription(body)
            }
        }
    }
}

/**
 * Shows the active time, or mainValue when none is recorded, as the hero. When the entry has a
 * usable interval, it adds a two-part bar and a legend splitting the interval into active time and
 * pauses.
 */
@Composable
private fun SessionHeaderSummary(
    e: DayEntry,
    paint: EntryPaint,
    timing: EntryTiming?,
    end: Instant?,
    english: Boolean,
) {
    // Converts active nanoseconds to milliseconds by integer division, dropping any
    // sub-millisecond remainder.
    val activeMillis = e.amount?.activeNanos?.div(1_000_000L)
    val headline = activeMillis?.let { LegacyFormat.duration(it, english) } ?: mainValue(e, english)
    headline?.let { DetailHero(it) }
    if (timing == null || end == null) return
    val totalMillis = Duration.between(timing.start, end).toMillis().coerceAtLeast(0L)
    // Without a recorded active time the whole interval counts as active, so pause is zero and the
    // bar draws as one accent segment. Recorded values are clamped into the interval.
    val active = (activeMillis ?: totalMillis).coerceIn(0L, totalMillis)
    val pause = (totalMillis - active).coerceAtLeast(0L)
    val screenAccent = paint.accent
    // The pause track uses the outline variant in dark mode and a fixed light colour otherwise.
    val mutedTrack = if (LocalDayDark.current) MaterialTheme.colorScheme.outlineVariant else Color(0xFFC9D3C8)
    val activeLabel =
        when (e.layout) {
            TimelineKind.PHONE -> tr("Экран активен", "Screen active")
            else -> tr("Активная работа", "Active work")
        }
    Canvas(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(12.dp)
                .testTag("session-active-pause-bar"),
    ) {
        val corner = CornerRadius(6.dp.toPx(), 6.dp.toPx())
        if (pause > 0L && totalMillis > 0L) {
            // Active time on the left, pauses on the right, separated by a small gap.
            val gap = 2.dp.toPx()
            // Each segment gets at least 6 dp, but never more than half of the width left after
            // the gap, so two minimum segments always fit.
            val minimumSegment = 6.dp.toPx().coerceAtMost((size.width - gap) / 2f)
            val contentWidth = (size.width - gap).coerceAtLeast(0f)
            // Clamps the proportional pause width so both segments stay visible. For example, with
            // 298 px of content and a 0.5% pause, the raw 1.49 px is raised to the 6 px minimum.
            // The upper bound is raised to at least the minimum because coerceIn throws when its
            // minimum exceeds its maximum, which can happen on a very narrow canvas.
            val pauseWidth = (pause.toFloat() / totalMillis.toFloat() * contentWidth).coerceIn(
                minimumSegment,
                (contentWidth - minimumSegment).coerceAtLeast(minimumSegment),
            )
            val activeWidth = (contentWidth - pauseWidth).coerceAtLeast(0f)
            drawRoundRect(screenAccent, topLeft = Offset.Zero, size = Size(activeWidth, size.height), cornerRadius = corner)
            drawRoundRect(mutedTrack, topLeft = Offset(x = activeWidth + gap, y = 0f), size = Size(pauseWidth, size.height), cornerRadius = corner)
        } else {
            // With no pause, or an empty interval, the whole canvas is one rounded accent bar.
            drawRoundRect(screenAccent, cornerRadius = corner)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SessionBarLegend(activeLabel, LegacyFormat.duration(active, english), screenAccent, Modifier.weight(1f))
        // The pause legend appears only when there is a pause, so the active legend then takes the
        // full row.
        if (pause > 0L) SessionBarLegend(tr("Паузы", "Pauses"), LegacyFormat.duration(pause, english), mutedTrack, Modifier.weight(1f))
    }
}

/**
 * One legend item: a small colour swatch beside a label, with the formatted value below.
 */
@Composable
private fun SessionBarLegend(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Returns a localized text comparing the current weight with the previous measurement, naming the
 * previous measurement's date in the given zone. Returns null when either value is missing.
 */
internal fun weightDeltaLabel(
    current: MeasurementSummary,
    previous: MeasurementSummary?,
    zone: ZoneId,
    english: Boolean,
): String? {
    val currentValue = current.value ?: return null
    val previousValue = previous?.value ?: return null
    val previousDate = previous.effectiveAt.atZone(zone).toLocalDate()
    // BigDecimal.valueOf goes through the double's decimal string, so 70.3 minus 70.1 gives
    // exactly 0.2 instead of binary noise.
    val rawDelta = BigDecimal.valueOf(currentValue).subtract(BigDecimal.valueOf(previousValue))
    // The magnitude is rounded half-up to one decimal, then trailing zeros are stripped, so 1.0
    // prints as 1.
    val delta = rawDelta.abs().setScale(1, RoundingMode.HALF_UP).stripTrailingZeros()
    val previousLabel = DayFormat.date(previousDate, english)
    // Zero is tested after rounding, so a difference under 0.05 kg, such as 70.04 against 70.0,
    // reads as the same weight.
    if (delta.signum() == 0) {
        return if (english) {
            "same as $previousLabel"
        } else {
            "как $previousLabel"
        }
    }
    val magnitude = DayFormat.number(delta.toDouble(), english)
    // Direction comes from the unrounded difference, because the rounded value is already
    // absolute.
    return if (rawDelta.signum() < 0) {
        if (english) {
            "$magnitude kg less than $previousLabel"
        } else {
            "на $magnitude кг меньше, чем $previousLabel"
        }
    } else {
        if (english) {
            "$magnitude kg more than $previousLabel"
        } else {
            "на $magnitude кг больше, чем $previousLabel"
        }
    }
}
