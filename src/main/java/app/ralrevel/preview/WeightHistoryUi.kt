/*
 * Loads weight measurements off the main thread and draws them as a 30-day chart with paging, tap
 * selection and retry; it also lists one day's measurements as a paged list of buttons. Both
 * panels collect the store's change revision. Any store change therefore restarts their
 * produceState loaders, as do changes to the page cursor, the selection or a retry counter.
 * WeightHistoryContent holds no state of its own: it renders a WeightHistoryState and reports
 * taps, paging and retry through callbacks, which the panel turns into changes to those keys.
 * Cancellation is rethrown so that a restarted load is not shown as an error.
 */
package app.ralrevel.preview

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WeightHistoryPanel(g: PreviewGraph, day: LocalDate? = null, entry: MeasurementEditor? = null) {
    val revision by g.store.changes.collectAsState()
    // The paging cursor is keyed by day and entry id, so switching either one returns the chart to
    // the first page.
    var after by rememberSaveable(day, entry?.id) { mutableStateOf<String?>(null) }
    // The selection starts at the given entry and resets only when that entry changes, not when
    // the page changes.
    var selectedId by rememberSaveable(entry?.id) { mutableStateOf(entry?.id) }
    // This counter exists only as a produceState key: incrementing it restarts the load even when
    // nothing else changed.
    var retry by remember { mutableIntStateOf(0) }
    val state by produceState(
        WeightHistoryState(loading = true),
        day, entry?.id, revision, after, selectedId, retry,
    ) {
        // The copy keeps the previous page and selection while the loading flag is raised.
        value = value.copy(loading = true, error = false)
        try {
            // Fresh state holders initialised with the current cursor and selection are passed in,
            // so anything written to them does not reach this panel's own variables.
            value = withContext(Dispatchers.IO) { g.weightHistoryState(entry, day, mutableStateOf(after), mutableStateOf(selectedId)) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            value = value.copy(loading = false, error = true)
        }
    }
    // onNext reads state.page.next at click time, so it always advances from the page currently
    // shown.
    WeightHistoryContent(
        state = state,
        onRetry = { retry += 1 },
        onSelect = { selectedId = it },
        onNext = { after = state.page.next },
        onFirst = { after = null },
    )
}

@Composable
internal fun WeightHistoryContent(
    state: WeightHistoryState,
    onRetry: () -> Unit,
    onSelect: (String) -> Unit,
    onNext: () -> Unit,
    onFirst: () -> Unit,
) {
    val english = english()
    DetailCard(
        tr("Вес за 30 дней", "Weight over 30 days"),
        Modifier.semantics {
            contentDescription = "weight-window:${state.first}:${state.last}:${state.zone}"
        },
    ) {
        // Locale.ROOT guarantees a dot separator, so removeSuffix(".0") works: 71.04 becomes "71",
        // and 71.46 becomes "71.5".
        fun number(value: Double): String =
            String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")

        when {
            state.loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error -> {
                Text(
                    tr("Не удалось загрузить измерения", "Measurements could not be loaded"),
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(onRetry) {
                    weightHistoryRetryLabel()
                }
            }
            else -> {
                val zone = ZoneId.of(state.zone)
                val weightColor = entryPaint("kind:WEIGHT").accent
                val rule = MaterialTheme.colorScheme.outlineVariant
                val background = MaterialTheme.colorScheme.surface
                // Only visible, undeleted entries with a time and a numeric value are charted,
                // sorted by time so that zipWithNext pairs neighbours in chronological order.
                val points = state.page.entries
                    .filter { !it.hidden && !it.deleted && it.effectiveAt != null && it.measurementNumber() != null }
                    .sortedBy { it.effectiveAt }
                val start = state.first.atStartOfDay(zone).toInstant()
                // The window end is exclusive: midnight after the last day in the state's zone.
                val end = state.last.plusDays(1).atStartOfDay(zone).toInstant()
                // The span is in milliseconds and is forced to at least 1 so that x positions
                // never divide by zero.
                val span = Duration.between(start, end).toMillis().toFloat().coerceAtLeast(1f)
                val selected = state.selected
                val current = selected?.measurementNumber()
                val previousMeasurement = state.previous?.measurementNumber()
                // The change line appears only when both the selected and the previous measurement
                // have numbers. BigDecimal avoids binary rounding, so 72.3 minus 71.8 prints
                // "0.5". A negative change keeps its minus sign; a positive one has no plus sign.
                if (current != null && previousMeasurement != null) {
                    Text(
                        tr("Изменение: ", "Change: ") +
                            BigDecimal.valueOf(current).subtract(BigDecimal.valueOf(previousMeasurement)).stripTrailingZeros().toPlainString() +
                            tr(" кг", " kg"),
                    )
                }
                // With no later page this means there is nothing at all. Otherwise it only means
                // that this page's entries were all filtered out.
                if (points.isEmpty()) {
                    Text(
                        if (state.page.next == null) tr("Нет сохранённых измерений веса.", "No saved weight measurements.")
                        else tr("На этой странице нет видимых измерений", "No visible measurements on this page"),
                    )
                } else {
                    // Half a unit of padding keeps extreme points off the edges and gives equal
                    // values a range of 1. For example, readings from 70.2 to 71.8 give an axis of
                    // 69.7 to 72.3 with "71" in the middle.
                    val minimum = points.minOf { it.measurementNumber()!! } - 0.5
                    val maximum = points.maxOf { it.measurementNumber()!! } + 0.5
                    val density = LocalDensity.current
                    // The label column widens with font scale but never shrinks below 38dp.
                    val axisWidth = 38.dp * density.fontScale.coerceAtLeast(1f)
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.width(axisWidth).height(160.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                            listOf(maximum, (maximum + minimum) / 2, minimum).forEach { value ->
                                Text(number(value), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall.copy(fontFamily = timeFont))
                            }
                        }
                        Canvas(
                            Modifier.weight(1f).height(160.dp).testTag("weight-history-chart")
                                .pointerInput(points, start, end) {
                                    detectTapGestures(onTap = { tap ->
                                        // Selects the measurement whose x position is closest to the tap.
                                        points.minByOrNull { point ->
                                            val x = Duration.between(start, point.effectiveAt).toMillis() / span * (size.width - 12.dp.toPx()) + 6.dp.toPx()
                                            abs(x - tap.x)
                                        }?.let { onSelect(it.id) }
                                    })
                                },
                        ) {
                            fun offset(point: MeasurementSummary): Offset {
                                // Time maps linearly onto the width with a 6dp inset on each side.
                                // With a 312px canvas and 6dp equal to 18px, a point halfway
                                // through the span lands at 0.5*(312-36)+18 = 156.
                                val x = Duration.between(start, point.effectiveAt).toMillis() / span * (size.width - 12.dp.toPx()) + 6.dp.toPx()
                                // The y axis is inverted so the maximum sits at the top (y = 0)
                                // and the minimum at the bottom.
                                val y = (1 - (point.measurementNumber()!! - minimum) / (maximum - minimum)).toFloat() * size.height
                                return Offset(x, y)
                            }
                            // Four horizontal rules sit at 1/5 to 4/5 of the height.
                            repeat(4) { index ->
                                val y = (index + 1) * size.height / 5f
                                drawLine(rule, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
                            }
                            // Segments join only neighbours whose local dates are the same day or
                            // one day apart, so a gap of two or more days breaks the line.
                            points.zipWithNext().forEach { (left, right) ->
                                if (ChronoUnit.DAYS.between(left.effectiveAt!!.atZone(zone).toLocalDate(), right.effectiveAt!!.atZone(zone).toLocalDate()) in 0..1) {
                                    drawLine(weightColor, offset(left), offset(right), 2.dp.toPx())
                                }
                            }
                            points.forEach { point ->
                                val position = offset(point)
                                // A larger dot in the surface colour is drawn first, leaving a
                                // ring that cuts the line around each point.
                                drawCircle(background, 6.dp.toPx(), position)
                                // The selected point is drawn at 5dp instead of 4dp.
                                drawCircle(weightColor, (if (point.id == state.selected?.id) 5 else 4).dp.toPx(), position)
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(start = axisWidth).testTag("weight-history-x-axis"), horizontalArrangement = Arrangement.SpaceBetween) {
                        // At large font scales only three date labels are shown, so they still
                        // fit.
                        val labels = if (density.fontScale > 1.3f) 3 else 5
                        repeat(labels) { index ->
                            val instant = start.plusMillis((span.toDouble() * index / (labels - 1)).toLong())
                                .let { if (it >= end) end.minusNanos(1) else it }
                            Text(
                                instant.atZone(zone).format(DateTimeFormatter.ofPattern("d MMM", DayFormat.locale(english))),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall.copy(fontFamily = timeFont),
                            )
                        }
                    }
                    // The detail line follows state.selected rather than points, so it still
                    // appears for a selected entry that was filtered out of the chart, as long as
                    // that entry has a time.
                    state.selected?.takeIf { it.effectiveAt != null }?.let { selected ->
                        val time = selected.effectiveAt!!.atZone(zone).format(DateTimeFormatter.ofPattern("d MMM · HH:mm", DayFormat.locale(english)))
                        val value = selected.measurementNumber()?.let { number(it) } ?: "—"
                        Text("$time · $value${tr(" кг", " kg")}", Modifier.testTag("weight-history-selected"))
                    }
                }
                if (state.page.next != null) TextButton(onNext) { weightHistoryNextLabel() }
            }
        }
    }
}

/**
 * Lists one day's measurements as buttons that report the tapped id, with forward paging and a
 * jump back to the first page.
 */
@Composable
fun DayMeasurementsPanel(g: PreviewGraph, day: LocalDate, onSelect: (String) -> Unit) {
    val revision by g.store.changes.collectAsState()
    // The cursor resets whenever the day changes.
    var after by rememberSaveable(day) { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Loading and failure are tracked outside the page value, so a failed load leaves the last
    // page in place but hidden behind the error branch.
    var failed by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    val page by produceState<MeasurementPage?>(null, day, revision, after, retry) {
        loading = true; failed = false
        // The finally block clears loading after success, failure or cancellation. A restarted
        // load raises it again straight away.
        try { value = withContext(Dispatchers.IO) { g.dayMeasurementPage(day, mutableStateOf(after)) } }
        catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
        finally { loading = false }
    }
    Text(tr("Показатели здоровья", "Health measurements"), style = MaterialTheme.typography.titleLarge)
    when {
        loading -> Text(tr("Загрузка измерений…", "Loading measurements…"))
        failed -> {
            Text(tr("Не удалось загрузить измерения", "Measurements could not be loaded"))
            TextButton({ retry++ }) { dayMeasurementsRetryLabel() }
        }
        else -> {
            // A null page, before any load has succeeded, counts as empty.
            if (page?.entries.isNullOrEmpty())
                Text(tr("На этой странице нет измерений", "No measurements on this page"))
            page?.entries?.forEach { measurement ->
                TextButton({ onSelect(measurement.id) }) {
                    // Unlike the chart, hidden and deleted entries are listed here, marked with an
                    // archive suffix. The time is printed as the raw effectiveAt value.
                    Text("${measurement.titlePreview ?: measurementLabel(measurement)} · ${measurement.measurementNumber() ?: "—"} ${measurement.measurementUnit()} · ${measurement.effectiveAt}${if (measurement.hidden || measurement.deleted) tr(" · архив", " · archive") else ""}")
                }
            }
            // The cursor is read from the current page at click time.
            if (page?.next != null) TextButton({ after = page!!.next }) { dayMeasurementsNextLabel() }
            // Only the current cursor is kept, so this button returns to the first page rather
            // than stepping back one page.
            if (after != null) TextButton({ after = null }) { dayMeasurementsPrevLabel() }
        }
    }
}
