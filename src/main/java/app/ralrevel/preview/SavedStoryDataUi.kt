/*
 * Builds the lazy-list rows that preview one saved story: `kind.savedStoryData(raw)` picks a
 * `SavedStoryData` variant, and the `when` in `savedStoryItems` adds that variant's rows. The
 * variants are a headline figure with comparison bars, series charts, a calendar grid, timeline
 * entries, a quote, or a fallback. Comparison and series data share `storySeriesItems`, which
 * splits points into chart windows and then lists every point as a value row. `StorySeriesChart`
 * scales values onto a canvas. `storyClock`, `moodLabel` and `moodColor` turn numbers and mood
 * codes into text and cell colours. Tapping a value row passes its title and text to `onExact`,
 * and the timeline's source button passes an entry key to `onSource`.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

internal fun LazyListScope.savedStoryItems(
  kind: String,
  raw: String,
  accent: Color,
  onExact: (Pair<String, String>) -> Unit,
  onSource: (String) -> Unit,
) {
  // Each branch only adds items to the receiver list, so the rows appear in the order the branch
  // declares them.
  when (val data = kind.savedStoryData(raw)) {
    is SavedStoryData.Comparison -> {
      item {
        StoryStatistic(
          title = "Сохранённое значение",
          value = data.value,
          unit = data.unit,
          tag = "story-saved-value",
        )
      }
      // Largest absolute bar value, never below 1 so the bar widths stay finite.
      val maxValue =
        data.bars.mapNotNull { it.value?.let { number -> abs(number.chart) } }.maxOrNull()?.coerceAtLeast(1.0)
          ?: 1.0
      // Example: bars of 5, -20 and no value give `maxValue` 20, so the widths are 25%, 100% and
      // 0%. A missing value counts as 0 and is tinted faintly.
      itemsIndexed(data.bars) { index, bar ->
        Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          modifier = Modifier.fillMaxWidth().testTag("story-comparison-$index"),
        ) {
          Text(bar.label)
          Box(
            Modifier.fillMaxWidth().height(18.dp),
          ) {
            val value = bar.value
            Box(
              Modifier.fillMaxWidth(((value?.let { abs(it.chart) } ?: 0.0) / maxValue).toFloat())
                .height(18.dp)
                .background(
                  if (value == null) {
                    accent.copy(alpha = 0.1f)
                  } else {
                    accent
                  },
                ),
            )
          }
          // The text joins the bar's number label and the shared unit, or falls back to the
          // no-data text when the bar has no value.
          StoryValue(
            bar.label,
            bar.value?.label?.let { "$it ${data.unit}" } ?: "Нет данных",
            "story-comparison-value-$index",
            onExact,
          )
        }
      }
      // Each count shows a dash when it is null, so partial comparisons still render both lines.
      item {
        Text(
          "Дни периода: ${data.known ?: "—"} из ${data.total ?: "—"}\n" +
            "Дни сравнения: ${data.previousKnown ?: "—"} из ${data.previousTotal ?: "—"}",
        )
      }
      // Comparison series are never drawn as clock charts.
      storySeriesItems(data.series, data.unit, false, accent, onExact)
    }
    is SavedStoryData.Series -> {
      item {
        StoryStatistic(
          title = "Сохранённое значение",
          value = data.value,
          unit = data.unit,
          tag = "story-saved-value",
        )
      }
      // `data.clock` decides whether points are read as times of day or as amounts with a unit.
      storySeriesItems(data.points, data.unit, data.clock, accent, onExact)
    }

    is SavedStoryData.Calendar -> {
      item {
        StoryStatistic(
          title = "Сохранённый итог",
          value = data.value,
          unit = data.unit,
          tag = "story-calendar-value",
        )
        Text("Дней в периоде: ${data.total ?: "—"}")
      }
      // Empty cells before the first day so that weeks start on Monday.
      val blankWeeks =
        (data.days.firstOrNull()?.label?.let(LocalDate::parse)?.dayOfWeek?.value ?: 1) - 1
      // Example: if the first day is a Wednesday (`dayOfWeek` value 3), two null cells come first.
      // An empty day list gives 0 blanks. The final row may hold fewer than seven cells.
      val weeks: List<List<StoryPoint?>> =
        (List<StoryPoint?>(blankWeeks) { null } + data.days).chunked(7)
      itemsIndexed(weeks) { index, week ->
        Row(
          Modifier.fillMaxWidth().testTag("story-calendar-week-$index"),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.Top,
        ) {
          week.forEach { point ->
            if (point == null) {
              // Null padding cells take the same weight as day cells, so the columns line up
              // across rows.
              Spacer(Modifier.weight(1f))
            } else {
              Column(
                Modifier.weight(1f)
                  .heightIn(min = 44.dp)
                  .border(1.dp, accent.copy(alpha = 0.30f), RoundedCornerShape(8.dp))
                  .background(
                    moodColor(point, LocalDayDark.current),
                    RoundedCornerShape(8.dp),
                  )
                  .padding(2.dp)
                  .semantics {
                    // Screen readers get the date plus the mood name, falling back to the value
                    // label and then a dash.
                    contentDescription =
                      "${point.label}: ${point.mood?.let { moodLabel(it) } ?: point.value?.label ?: "—"}"
                  },
              ) {
                // Day labels must be ISO dates, since `LocalDate.parse` throws on anything else.
                Text(
                  LocalDate.parse(point.label).dayOfMonth.toString(),
                  style = MaterialTheme.typography.bodySmall,
                )
                Text(
                  point.value?.label ?: "—",
                  style = MaterialTheme.typography.labelSmall,
                )
              }
            }
          }
        }
      }
      // The grid is followed by one value row per day, so each day's text can also be opened
      // through `onExact`.
      itemsIndexed(data.days) { index, point ->
        StoryValue(
          point.label,
          point.mood?.let { moodLabel(it) } ?: point.value?.label ?: "Нет данных",
          "story-calendar-day-$index",
          onExact,
        )
      }
    }
    is SavedStoryData.Timeline -> {
      itemsIndexed(data.entries) { index, entry ->
        Column(Modifier.testTag("story-timeline-$index")) {
          Text("${entry.date} · ${entry.time}", style = MaterialTheme.typography.labelMedium)
          StoryValue(entry.title, entry.text, "story-timeline-text-$index", onExact)
          if (entry.excerpt) Text("Сохранённый отрывок")
          // The source button appears only when the entry carries a key, and that key is what
          // `onSource` receives.
          entry.key?.let {
            TextButton(onClick = { onSource(it) }) {
              Text("Открыть источник")
            }
          }
        }
      }
    }
    is SavedStoryData.Quote ->
      item {
        Column(Modifier.testTag("story-quote")) {
          Text(data.date)
          StoryValue("Сохранённая цитата", data.text, "story-quote-text", onExact)
          if (data.excerpt) Text("Сохранённый отрывок")
        }
      }

    SavedStoryData.Unsupported ->
      item {
        Column {
          Text("Дополнительное сохранённое содержание")
          // The fallback hands over the unparsed `raw` string unchanged with a fixed title.
          TextButton(onClick = { onExact("Сохранённые данные" to raw) }) {
            Text("Показать подлинный сохранённый текст")
          }
        }
      }
  }
}

/**
 * Adds chart items before value rows. Example: 30 points give three charts (14, 14 and 2 points)
 * followed by 30 value rows, because the rows are not windowed.
 */
private fun LazyListScope.storySeriesItems(
  points: List<StoryPoint>,
  unit: String,
  clock: Boolean,
  accent: Color,
  onExact: (Pair<String, String>) -> Unit,
) {
  // Charts show at most 14 points each.
  val windows = points.chunked(14)
  itemsIndexed(windows) { index, window ->
    Column(Modifier.testTag("story-series-$index")) {
      Text(
        if (clock) {
          "Сохранённый ритм"
        } else {
          "Значения по дням"
        },
        style = MaterialTheme.typography.titleMedium,
      )
      Text(archivePreview(unit))
      StorySeriesChart(window, clock, accent)
    }
  }
  // Clock points are shown as `HH:mm` from their chart number, and other points as label plus
  // unit.
  itemsIndexed(points) { index, point ->
    StoryValue(
      point.label,
      point.value?.let { if (clock) storyClock(it.chart) else "${it.label} $unit" }
        ?: "Нет данных",
      "story-series-value-$index",
      onExact,
    )
  }
}

@Composable
private fun StoryStatistic(title: String, value: StoryNumber?, unit: String, tag: String) {
  Column(Modifier.testTag(tag)) {
    Text(title)
    Text(
      value?.label ?: "Нет данных",
      style = MaterialTheme.typography.headlineLarge,
    )
    Text(unit)
  }
}

@Composable
fun StorySeriesChart(points: List<StoryPoint>, clock: Boolean, accent: Color) {
  // Dark theme takes the scheme's outline colour, and light theme uses a fixed grid colour.
  val line =
    if (LocalDayDark.current) {
      MaterialTheme.colorScheme.outlineVariant
    } else {
      Color(0xffccd7d0)
    }
  val values = points.mapNotNull { it.value?.chart }
  // Clock charts get 30 minutes of padding on both ends.
  val min = if (clock) (values.minOrNull() ?: 0.0) - 30.0 else minOf(0.0, values.minOrNull() ?: 0.0)
  // Keeping `max` at least `min + 1` prevents division by zero. Example: values 3 and 7 give range
  // 0..7, and clock values 420 and 480 give 390..510. No values give 0..1, or -30..31 for clocks.
  val max = maxOf(min + 1, (values.maxOrNull() ?: 1.0) + if (clock) 30.0 else 0.0)
  Canvas(
    Modifier.fillMaxWidth().height(140.dp).semantics {
      contentDescription =
        points.joinToString("; ") { point ->
          "${archivePreview(point.label)}: ${
            point.value?.let { if (clock) storyClock(it.chart) else it.label }
              ?: "Нет данных"
          }"
        }
    },
  ) {
    // Three gridlines, at the top, middle and bottom of the canvas.
    repeat(3) { i ->
      val y = size.height * i / 2
      drawLine(line, Offset(0f, y), Offset(size.width, y))
    }
    points.forEachIndexed { index, point ->
      val value = point.value ?: return@forEachIndexed
      // Each point sits in the centre of an equal slot. Example: with 4 points on a 400px canvas,
      // index 1 is at x = 150.
      val x = size.width * (index + 0.5f) / points.size
      // Higher values map nearer the top. Clamping keeps out-of-range values on the canvas.
      val y = (size.height * (1.0 - (value.chart - min) / (max - min))).toFloat().coerceIn(0f, size.height)
      if (clock) {
        drawCircle(
          accent,
          radius = 4.dp.toPx(),
          center = Offset(x, y),
          style = if (point.weekend) Stroke(2.dp.toPx()) else Fill,
        )
      } else {
        drawLine(
          accent,
          Offset(x, size.height),
          Offset(x, y),
          strokeWidth = (size.width / points.size * 0.45f).coerceAtLeast(1f),
        )
      }
    }
  }
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
    // The first and last point labels mark the chart ends, each cut to 32 characters.
    Text(points.firstOrNull()?.label?.take(32).orEmpty(), style = MaterialTheme.typography.bodySmall)
    Text(points.lastOrNull()?.label?.take(32).orEmpty(), style = MaterialTheme.typography.bodySmall)
  }
}

private fun storyClock(n: Double): String {
  // Treats the value as minutes after midnight, truncated and clamped to 0..1439. Example: 545.7
  // becomes 545, which formats as "09:05".
  val value = n.toInt().coerceIn(0, 23 * 60 + 59)
  return "%02d:%02d".format(Locale.ROOT, value / 60, value % 60)
}

/**
 * Unknown mood codes are returned unchanged, so new codes still show as text.
 */
private fun moodLabel(value: String): String =
  when (value) {
    "BAD" -> "Плохо"
    "LOW" -> "Грустно"
    "GOOD" -> "Хорошо"
    "OKAY" -> "Нормально"
    "AWFUL" -> "Очень плохо"
    "GREAT" -> "Супер"
    else -> value
  }

private fun moodColor(p: StoryPoint, dark: Boolean = false): Color {
  // Days with no value stay transparent whatever their mood, leaving only the cell border.
  if (p.value == null) return Color.Transparent
  if (dark) {
    // Each theme has its own colour per mood, plus a fallback colour for a null or unknown mood.
    return when (p.mood) {
      "BAD" -> Color(0xff3b221e)
      "LOW" -> Color(0xff3a2b1d)
      "GOOD" -> Color(0xff283a22)
      "OKAY" -> Color(0xff36331d)
      "AWFUL" -> Color(0xff381f2a)
      "GREAT" -> Color(0xff1f3b24)
      else -> Color(0xff1a2b24)
    }
  }
  return when (p.mood) {
    "BAD" -> Color(0xffeabeb0)
    "LOW" -> Color(0xfff1d8b5)
    "GOOD" -> Color(0xffd6e8bd)
    "OKAY" -> Color(0xfff4edbb)
    "AWFUL" -> Color(0xffe2aec1)
    "GREAT" -> Color(0xffb5ddb6)
    else -> Color(0xffe6f5ec)
  }
}
