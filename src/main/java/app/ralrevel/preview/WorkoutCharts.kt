/*
 * Turns one workout's pulse readings and the named trends in its extras into chart lines, then
 * draws them as selectable line charts with summary values. workoutLines builds a TrendLine for
 * each metric present, in a fixed order. WorkoutGraphs keeps the lines with enough data to chart
 * and remembers the chosen key per workout key. It shows PulseChart or TrendChart for the active
 * line, then the average and best values of each line. TrendChart splits segments at long gaps,
 * scales readings between the line's low and high on a 160 dp canvas, and turns a tap into a
 * cursor time that looks up the nearest reading.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.max

/** The colour of the pace and speed lines. */
val PaceColor = Color(0xFF2F6F9E)
/**
 * Pulse reuses the burned-calories colour, cadence the protein colour, stride the carbs colour and
 * power the fat colour, while pace and speed share PaceColor.
 */
val BurnedCaloriesColor = Color(0xFFC8553D)
val ProteinColor = Color(0xFF4E8F5A)
val FatColor = Color(0xFFD9A13B)
val CarbsColor = Color(0xFF4F7DBA)

/** The monitoring lines of one workout, in the order they take the screen. */
fun workoutLines(
    pulse: List<Pair<Instant, Double>>,
    extras: WorkoutExtras?,
    english: Boolean,
): List<TrendLine> =
    buildList {
        // The order of these adds sets the order of the selector chips and of the value rows:
        // pace, pulse, speed, cadence, stride, power. Pace sets invert, so its lower values count
        // as best and are drawn higher.
        findTrend(extras, "PACE")?.let {
            add(
                TrendLine(
                    key = "PACE",
                    label = if (english) "Pace" else "Темп",
                    unit = if (english) "min/km" else "мин/км",
                    color = PaceColor,
                    segments = it.segments,
                    format = LegacyFormat::pace,
                    invert = true,
                ),
            )
        }
        // Pulse comes from its own list rather than the extras and becomes a single segment, and
        // an empty list adds no line. Its format truncates toward zero, so 142.8 shows as "142".
        if (pulse.isNotEmpty()) {
            add(
                TrendLine(
                    key = "PULSE",
                    label = if (english) "Pulse" else "Пульс",
                    unit = if (english) "bpm" else "уд/мин",
                    color = BurnedCaloriesColor,
                    segments = listOf(pulse),
                    format = { "${it.toInt()}" },
                ),
            )
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so 12.345
        // shows as "12.3".
        findTrend(extras, "SPEED")?.let {
            add(
                TrendLine(
                    key = "SPEED",
                    label = if (english) "Speed" else "Скорость",
                    unit = if (english) "km/h" else "км/ч",
                    color = PaceColor,
                    segments = it.segments,
                    format = { value -> String.format(Locale.ROOT, "%.1f", value) },
                ),
            )
        }
        // Cadence, stride and power pass no format, so TrendLine's own default formatting applies
        // to them.
        findTrend(extras, "CADENCE")?.let {
            add(
                TrendLine(
                    key = "CADENCE",
                    label = if (english) "Cadence" else "Каденс",
                    unit = if (english) "steps/min" else "шаг/мин",
                    color = ProteinColor,
                    segments = it.segments,
                ),
            )
        }
        findTrend(extras, "STRIDE")?.let {
            add(
                TrendLine(
                    key = "STRIDE",
                    label = if (english) "Stride length" else "Длина шага",
                    unit = if (english) "cm" else "см",
                    color = CarbsColor,
                    segments = it.segments,
                ),
            )
        }
        findTrend(extras, "POWER")?.let {
            add(
                TrendLine(
                    key = "POWER",
                    label = if (english) "Power" else "Мощность",
                    unit = if (english) "W" else "Вт",
                    color = FatColor,
                    segments = it.segments,
                ),
            )
        }
    }

/**
 * Matches the metric string exactly and takes the first such trend. It yields null when extras or
 * its trends are null or when no trend matches.
 */
private fun findTrend(
    extras: WorkoutExtras?,
    metric: String,
): WorkoutTrend? = extras?.trends?.firstOrNull { trend -> trend.metric == metric }

/**
 * The workout's monitoring charts: a selector and one chart for the whole
 * workout, plus the average and the maximum or best value of each metric.
 */
@Composable
fun WorkoutGraphs(
    key: String,
    pulse: List<Pair<Instant, Double>>,
    extras: WorkoutExtras?,
    hasDistance: Boolean,
    start: Instant,
    end: Instant,
    zone: ZoneId,
    english: Boolean,
) {
    // The lines are rebuilt only when pulse, extras or english compare unequal to their last
    // values.
    val lines = remember(pulse, extras, english) { workoutLines(pulse, extras, english) }
    // A line of extras is only worth a chart when these extras cover its time.
    val entries =
        lines.filter { line ->
            if (line.key == "PULSE") line.samples.size > 1 else findTrend(extras, line.key)?.hasTimeline(start, end) == true
        }
    // The selection is saved under the workout key, so another workout starts with nothing chosen.
    var selected by rememberSaveable(key) { mutableStateOf<String?>(null) }
    // A null selection, or a key that is no longer among the entries, falls back to the first
    // entry.
    val active = entries.firstOrNull { it.key == selected } ?: entries.firstOrNull()
    // With no chartable entry, no card is drawn at all. The value rows below still appear, because
    // they are built from all lines and not just the charted entries.
    if (active != null) {
        DetailCard {
            // Several entries get chips that store the clicked key. A single entry gets a static
            // label instead, since there is nothing to choose.
            if (entries.size > 1) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    entries.forEach { line ->
                        FilterChip(
                            selected = line.key == active.key,
                            onClick = { selected = line.key },
                            label = { Text(line.label) },
                            modifier = Modifier.testTag("workout-selector-${line.key}"),
                        )
                    }
                }
            } else {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    Text(
                        active.label,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Pulse has its own chart fed with the raw samples. Every other metric goes to
            // TrendChart, with the key in its test tag.
            if (active.key == "PULSE") {
                PulseChart(active.samples, start, end, true, zone, english, "workout-chart-PULSE")
            } else {
                TrendChart(active, start, end, zone, english, "workout-chart-${active.key}")
            }
            // This note depends only on the extras' truncated flag, so it shows under whichever
            // line is active, pulse included.
            extras?.takeIf { it.truncated }?.let {
                Text(
                    if (english) {
                        "The series is long: its beginning is shown."
                    } else {
                        "Ряд измерений длинный: показано его начало."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    // Pulse and, for a workout with a distance, pace and speed get no values here.
    lines.filter { line ->
        line.key != "PULSE" && (!hasDistance || line.key !in setOf("PACE", "SPEED"))
    }.forEach { line ->
        DetailValues(
            listOf(
                DetailValue(
                    label = line.label,
                    value = "${line.format(line.average)} ${line.unit}",
                    hint =
                        if (line.samples.size == 1) {
                            // An average over one reading is that reading, so the hint calls it a
                            // value. The second row reads "Best" for inverted lines such as pace
                            // and "Maximum" otherwise.
                            if (english) "Value" else "Значение"
                        } else {
                            if (english) "Average of the measurements" else "Среднее измерений"
                        },
                ),
                DetailValue(
                    label = if (line.invert) (if (english) "Best" else "Лучший") else (if (english) "Maximum" else "Максимум"),
                    value = "${line.format(line.best)} ${line.unit}",
                ),
            ),
        )
        // Stride alone gets an extra note under its values.
        if (line.key == "STRIDE") {
            Text(
                if (english) {
                    "Computed from the speed and cadence of one source."
                } else {
                    "Расчёт по скорости и каденсу одного источника."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** A single line chart; a tap on it shows the nearest reading. */
@Composable
fun TrendChart(
    line: TrendLine,
    start: Instant,
    end: Instant,
    zone: ZoneId,
    english: Boolean,
    tag: String,
) {
    // Nothing is drawn for a line without samples, which also keeps the nearest-reading lookup
    // below from running on an empty list.
    if (line.samples.isEmpty()) return
    // The cursor resets when the line key or the time range changes, so switching charts clears a
    // previous tap.
    var cursor by remember(line.key, start, end) { mutableStateOf<Instant?>(null) }
    // A range of zero or negative length becomes 1 ms, so the divisions by durationMillis below
    // never divide by zero.
    val durationMillis = max(Duration.between(start, end).toMillis(), 1L)
    val grid = MaterialTheme.colorScheme.outlineVariant
    val background = MaterialTheme.colorScheme.surface
    // The label column grows with font scales above 1 and never shrinks below 44 dp; a scale of
    // 1.3 gives 57.2 dp.
    val axisWidth = 44.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
    val low = line.low
    val high = line.high
    val splitLines =
        remember(line) {
            buildList {
                // A gap of over five minutes between readings breaks the line
                // instead of bridging it.
                line.segments.forEach { segment ->
                    var part = mutableListOf<Pair<Instant, Double>>()
                    segment.forEach { sample ->
                        if (part.isNotEmpty() && Duration.between(part.last().first, sample.first).seconds > 5 * 60L) {
                            add(part)
                            part = mutableListOf()
                        }
                        part.add(sample)
                    }
                    // The trailing part is kept, and an empty segment adds nothing.
                    if (part.isNotEmpty()) add(part)
                }
            }
        }
    // The header shows the full scaled range, low to high, in the line's own format.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(line.label, style = MaterialTheme.typography.labelLarge)
        Text(
            "${line.format(low)}–${line.format(high)} ${line.unit}",
            style = MaterialTheme.typography.labelMedium,
        )
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        Column(
            Modifier
                .width(axisWidth)
                .height(160.dp)
                .padding(top = 6.dp, bottom = 6.dp, end = 6.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // An inverted line has its lowest value on top, and so do its labels.
            val labels = if (line.invert) listOf(low, (high + low) / 2, high) else listOf(high, (high + low) / 2, low)
            // SpaceBetween spreads the three labels over the chart height with the midpoint in the
            // middle; low 4.0 and high 6.0 give 5.0.
            labels.forEach {
                Text(
                    line.format(it),
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = timeFont),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
        Canvas(
            Modifier
                .weight(1f)
                .height(160.dp)
                .testTag(tag)
                .pointerInput(start, end) {
                    // The tap's x fraction maps onto the workout duration and is clamped to it. On
                    // a 300 px width and a one-hour workout, a tap at x = 75 gives 900,000 ms, so
                    // the cursor sits 15 minutes after start.
                    detectTapGestures { position ->
                        val millis = (position.x / size.width * durationMillis).toLong().coerceIn(0L, durationMillis)
                        cursor = start.plusMillis(millis)
                    }
                },
        ) {
            // The loop draws four lines, at 1/5 to 4/5 of the height, none at the edges.
            val horizontal = 5
            for (i in 1..<horizontal) {
                val y = i * size.height / horizontal
                drawLine(grid, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
            }
            // A flat line gets a span of 1, so every value maps to level 0 instead of dividing by
            // zero.
            val span = if (high - low > 0) high - low else 1.0
            fun pointFor(sample: Pair<Instant, Double>): Offset {
                val value = ((sample.second - low) / span).toFloat()
                val level = if (line.invert) 1f - value else value
                val x = Duration.between(start, sample.first).toMillis().toFloat() / durationMillis * size.width
                // Levels 0 to 1 fill 92% down to 8% of the height, leaving a margin at both edges.
                // At 400 px height, level 0.5 gives y = 400 × (0.92 − 0.42) = 200.
                val y = size.height * (0.92f - level * 0.84f)
                return Offset(x, y)
            }
            splitLines.forEach { segment ->
                val path = Path()
                segment.forEachIndexed { index, sample ->
                    val point = pointFor(sample)
                    if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                    // A one-reading segment has no visible stroke, so a filled dot marks it.
                    if (segment.size == 1) {
                        drawCircle(line.color, radius = 4.dp.toPx(), center = point)
                    }
                }
                drawPath(
                    path,
                    color = line.color,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                // The last reading of a longer segment gets a hollow ring: a disc in the surface
                // colour first, then an outline in the line colour.
                if (segment.size > 1) {
                    val point = pointFor(segment.last())
                    drawCircle(background, radius = 4.dp.toPx(), center = point)
                    drawCircle(line.color, radius = 4.dp.toPx(), center = point, style = Stroke(2.dp.toPx()))
                }
            }
            cursor?.let {
                // The cursor uses the same time-to-x mapping as the readings, so the vertical
                // marker lines up with the drawn points.
                val x = Duration.between(start, it).toMillis().toFloat() / durationMillis * size.width
                drawLine(grid, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
            }
        }
    }
    // The time axis is inset by the label column width, so its ticks sit under the canvas.
    ChartTimeAxis(
        start,
        end,
        true,
        zone,
        Modifier.padding(start = axisWidth),
    )
    cursor?.let { time ->
        Text(LegacyFormat.precise(start, time), style = MaterialTheme.typography.labelLarge)
        // The reading nearest to the cursor, if it lies within a minute of it.
        val nearest =
            line.samples
                .minByOrNull { Duration.between(it.first, time).abs() }
                ?.takeIf { Duration.between(it.first, time).abs().seconds <= 60L }
        // Without a reading close enough, the text says so instead of showing a value.
        Text(
            "${line.label}: ${nearest?.let { "${line.format(it.second)} ${line.unit}" } ?: (if (english) "no close measurement" else "нет близкого измерения")}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The hint stays visible even after a tap has set the cursor.
    Text(
        if (english) "Tap the chart for a value" else "Нажмите график для значения",
        style = MaterialTheme.typography.labelSmall,
    )
}
