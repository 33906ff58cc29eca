/*
 * Builds the pieces of an entry's detail body and the sheet listing a copy group's originals. Most
 * pieces take values that are already resolved, plus an english flag that picks English or Russian
 * text. The charts turn a start and end Instant into millisecond offsets, which place the stage
 * rectangles and axis labels. SleepChartCard keeps a tap cursor in remembered state: the tap
 * handler writes it, and the card reads it back to name the stage under it. Photo decoding and the
 * originals load run on Dispatchers.IO; until the load returns, the originals sheet shows the
 * card's own count.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max

// Pieces of the entry detail body: the headline value, macro bar, source card, sleep and pulse
// charts and the photo loads.

@Composable
internal fun DetailHero(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.testTag("detail-hero"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
}

/** Health Connect sleep stage codes. */
internal fun stageLabel(stage: Int, english: Boolean): String = when (stage) {
    // Any code outside 1..7, including 0, falls through to the Unknown label.
    1 -> if (english) "Awake" else "Бодрствование"
    2 -> if (english) "Sleeping" else "Сон"
    3 -> if (english) "Out of bed" else "Вне кровати"
    4 -> if (english) "Light" else "Лёгкий"
    5 -> if (english) "Deep" else "Глубокий"
    6 -> if (english) "REM" else "Быстрый"
    7 -> if (english) "Awake in bed" else "Бодрствование в кровати"
    else -> if (english) "Unknown" else "Неизвестно"
}

/** Protein, fat and carbs as one bar split by grams; nothing when no grams are known. */
@Composable
internal fun NutritionBar(protein: Double?, fat: Double?, carbs: Double?) {
    // Null and non-positive grams are dropped, so every weight below is positive, which
    // Modifier.weight requires. For example, protein 20, fat null and carbs 60 give two boxes,
    // with protein taking a quarter of the width.
    val parts = listOf(protein to ProteinColor, fat to FatColor, carbs to CarbsColor).filter { (it.first ?: 0.0) > 0.0 }
    if (parts.isEmpty()) return
    Row(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).testTag("nutrition-bar")) {
        // grams is never null here, because the filter above kept only positive values.
        parts.forEach { (grams, color) -> Box(Modifier.weight(grams!!.toFloat()).fillMaxHeight().background(color)) }
    }
}

@Composable
internal fun MacroValue(label: String, grams: Double?, color: Color, modifier: Modifier, english: Boolean) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = color)
        Text(foodAmount(grams) + if (english) " g" else " г", style = MaterialTheme.typography.titleSmall)
    }
}

/** Where the entry came from, the source's own lines, and the way to its originals. */
@Composable
internal fun SourceCard(
    summary: String,
    english: Boolean,
    key: String,
    lines: List<Pair<String, String>>,
    onOriginals: (() -> Unit)?,
) {
    DetailCard(if (english) "Source" else "Источник", Modifier.testTag("source-card-$key")) {
        Text(summary, style = MaterialTheme.typography.bodyMedium)
        lines.forEach { (label, value) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button appears only when a handler is given, and its minimum height of 44.dp keeps a
        // full touch target.
        onOriginals?.let {
            TextButton(it, Modifier.heightIn(min = 44.dp).testTag("source-originals")) {
                Text(if (english) "Originals" else "Оригиналы")
            }
        }
    }
}

/** Time labels under a chart: the start, the middle and the end, as clock times or as time elapsed. */
@Composable
internal fun ChartTimeAxis(start: Instant, end: Instant, elapsed: Boolean, zone: ZoneId, modifier: Modifier = Modifier) {
    // A negative span is clamped to 0, so an end before the start gives three labels that all
    // equal the start.
    val span = max(Duration.between(start, end).toMillis(), 0L)
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // In elapsed mode, offsets print as hours:minutes. For example, a span of 5_400_000 ms
        // gives "0:00", "0:45" and "1:30".
        listOf(0L, span / 2, span).forEach { at ->
            val label = if (elapsed) "%d:%02d".format(at / 3_600_000L, at / 60_000L % 60) else DayFormat.clock(start.plusMillis(at), zone.id)
            Text(label, style = MaterialTheme.typography.labelSmall.copy(fontFamily = timeFont), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun PulseChart(
    samples: List<Pair<Instant, Double>>,
    start: Instant,
    end: Instant,
    elapsed: Boolean,
    zone: ZoneId,
    english: Boolean,
    tag: String,
) {
    val line = remember(samples, english) {
        // Rebuilt only when the samples or the language change; the samples form a single series,
        // and values print truncated to whole numbers by toInt.
        TrendLine("PULSE", if (english) "Pulse" else "Пульс", if (english) "bpm" else "уд/мин", BurnedCaloriesColor, listOf(samples), { "${it.toInt()}" })
    }
    TrendChart(line, start, end, zone, english, tag)
    // The clock axis is drawn only in clock mode; elapsed mode adds no axis here.
    if (!elapsed) ChartTimeAxis(start, end, false, zone)
}

/** Sleep stages along the night; a tap names the stage at that time. */
@Composable
internal fun SleepChartCard(stages: List<SleepSegment>, start: Instant, end: Instant, zone: ZoneId, english: Boolean) {
    val preferences = LocalPreviewPreferences.current
    // The span is floored at 1 ms, so the pixel mapping below never divides by zero.
    val span = max(Duration.between(start, end).toMillis(), 1L)
    // The cursor resets whenever the night's start or end changes.
    val cursor = remember(start, end) { mutableStateOf<Instant?>(null) }
    DetailCard(if (english) "Sleep stages" else "Фазы сна") {
        Canvas(
            Modifier.fillMaxWidth().height(72.dp).testTag("sleep-chart")
                .pointerInput(start, span) { with(SleepChartTapHandler(start, span, cursor)) { invoke() } },
        ) {
            stages.forEach { s ->
                val from = Duration.between(start, Instant.ofEpochSecond(s.start, s.startNano.toLong())).toMillis().coerceIn(0L, span)
                val to = Duration.between(start, Instant.ofEpochSecond(s.end, s.endNano.toLong())).toMillis().coerceIn(0L, span)
                val x = from.toFloat() / span * size.width
                drawRect(stageColor(s.stage, preferences), Offset(x, 0f), Size((to - from).toFloat() / span * size.width, size.height))
            }
        }
        ChartTimeAxis(start, end, false, zone)
        // Stages match by the half-open range [start, end): if stages overlap, the first in the
        // list wins, and a gap shows "no stage".
        cursor.value?.let { time ->
            val stage = stages.firstOrNull { time >= Instant.ofEpochSecond(it.start, it.startNano.toLong()) && time < Instant.ofEpochSecond(it.end, it.endNano.toLong()) }
            Text(
                DayFormat.clock(time, zone.id) + " · " + (stage?.let { stageLabel(it.stage, english) } ?: if (english) "no stage" else "нет фазы"),
                Modifier.testTag("sleep-chart-cursor"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Photo decoding off the main thread: list thumbnails and the full-size view. */
internal object MediaArchive {
    /**
     * Both loads switch to the IO dispatcher and return a nullable bitmap.
     */
    suspend fun listThumbnail(file: File): Bitmap? = withContext(Dispatchers.IO, LoadFileBitmap(file))
    suspend fun open(path: String): Bitmap? = withContext(Dispatchers.IO, LoadPathBitmap(path))
}

/** The originals of a copy group's card, each opening its own detail. */
@Composable
fun GroupOriginalsSheet(graph: PreviewGraph, card: DayEntry, onOpen: (DayEntry) -> Unit, onDismiss: () -> Unit) {
    val english = english()
    // The failure flag is remembered per card, so opening another card starts it as false.
    val failed = remember(card) { mutableStateOf(false) }
    // produceState starts at null and restarts when card changes. On any failure, getOrNull leaves
    // originals null, so the list stays empty.
    val originals by produceState<List<DayEntry>?>(null, card) {
        value = withContext(Dispatchers.IO) { runCatching { LoadOriginals(graph, card)(this) }.onRealFailure { failed.value = true }.getOrNull() }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // While originals is still null, the title counts card.originals.size instead.
        Text(
            (if (english) "Originals · " else "Оригиналы · ") + recordsLabel(originals?.size ?: card.originals.size, english),
            Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        if (failed.value) Text(if (english) "The originals could not be read" else "Не удалось прочитать оригиналы", Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
        LazyColumn(Modifier.fillMaxWidth().padding(16.dp).testTag("originals-sheet"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // onDismiss runs before onOpen, so the sheet closes before the chosen entry's detail
            // opens.
            items(originals.orEmpty()) { e -> EntryRow(e) { onDismiss(); onOpen(e) } }
        }
    }
}
