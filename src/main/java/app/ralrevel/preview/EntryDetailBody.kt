/*
 * Builds the detail view of one day entry in the preview screen. EntryDetailBody stacks sections
 * in a fixed order and hands sleep, exercise and meal entries to their own bodies. SleepBody and
 * ExerciseBody both narrow the pulse minutes to the entry's interval through pulseOf. The meal
 * body arrives as a slot, and MealBody is one composable that can fill it. PhotoThumbnails serves
 * meal photos and preserved originals, keeping the path of the photo being viewed in saveable
 * state. The sourceSummary and calendarDescription helpers turn entry facts and calendar text into
 * strings for display.
 */
package app.ralrevel.preview

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

// Keeps the minute that began before `start`, so a sample overlapping the start is not lost.
internal fun pulseOf(pulse: List<PulseMinute>, start: Instant, end: Instant): List<Pair<Instant, Double>> =
    pulse.filter { it.second >= start.epochSecond - 59 && it.second <= end.epochSecond }
        .filter { it.bpm.isFinite() }
        .map { Instant.ofEpochSecond(it.second) to it.bpm }

/**
 * Picks a one-line origin label by checking in a fixed order. The order is: sessions, entries
 * without facts, assistant plans, calendar name, non-user records with a package, and finally
 * manual. The order decides priority: an assistant plan wins over a calendar name, and a calendar
 * name wins over the package label.
 */
internal fun sourceSummary(e: DayEntry, english: Boolean): String {
    val facts = e.core?.facts
    // Sessions are told apart only by styleKey, so every session style other than "kind:APP_USAGE"
    // gets the Windows label.
    if (e.kind == "session") return when (e.styleKey) {
        "kind:APP_USAGE" ->
            if (english) "Android usage history" else "История использования Android"
        else -> if (english) "Windows · app totals" else "Windows · итоги приложений"
    }
    // An entry with no core, or a core without facts, counts as manually added.
    if (facts == null) return if (english) "Added manually" else "Добавлено вручную"
    if (facts.assistantPlan) {
        return if (english) "RalreVel assistant" else "Помощник RalreVel"
    }
    // A non-null calendar string is returned as it is and ends the search.
    facts.calendar?.let { return it }
    val pkg = facts.pkg
    // Records whose origin is "USER", or that lack a package, fall through to the manual label
    // below.
    if (facts.origin != "USER" && pkg != null) {
        // The count prefers the number of originals and uses facts.sourceRecords only when there
        // are none. For example, 0 originals and sourceRecords 3 give "· 3", and maxOf(1, …) shows
        // 0 or a negative count as 1.
        val count = e.originals.size.takeIf { it > 0 } ?: facts.sourceRecords
        return sourceLabel(pkg, english) + " · " + maxOf(1, count)
    }
    return if (english) "Added manually" else "Добавлено вручную"
}

/**
 * Lays out every section of the entry detail in one column with 12dp gaps, so the order of the
 * blocks below is the order on screen. The mealBody slot is called only for the MEAL layout. The
 * originals callback reaches the source card only when it can be used.
 */
@Composable
internal fun EntryDetailBody(
    e: DayEntry,
    pulse: List<PulseMinute>,
    english: Boolean,
    onOriginals: ((DayEntry) -> Unit)?,
    workout: WorkoutExtras?,
    mealBody: @Composable () -> Unit,
) {
    // Only the stages flag of these preferences is read here, and it is passed on to the sleep
    // chart.
    val preferences = localPreviewPreferences.current
    val timing = e.timing
    // Remembered per zone string; when the timing or its zone is missing, the device's default
    // zone id is used.
    val zone = remember(timing?.zone) {
        ZoneId.of(timing?.zone ?: ZoneId.systemDefault().id)
    }
    val core = e.core
    val facts = core?.facts
    // The end is kept only when it is strictly after the start, so a zero-length or reversed
    // interval yields null and hides both the sleep and exercise bodies.
    val end = timing?.let { t -> t.end?.takeIf { it > t.start } }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The note appears only for calendar entries that have facts, and its wording depends on
        // whether the assistant made the plan.
        if (e.kind == "calendar" && facts != null) {
            Text(
                if (facts.assistantPlan) (if (english) "A RalreVel plan created by the assistant at your request." else "План RalreVel, созданный помощником по вашей просьбе.")
                else (if (english) "Edits are saved in RalreVel only; the calendar is unchanged." else "Правки сохраняются только в RalreVel, календарь не меняется."),
                Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // SleepBody needs a valid start and end, and an entry without stages passes an empty list.
        if (e.layout == TimelineKind.SLEEP && timing != null && end != null) {
            SleepBody(core?.stages.orEmpty(), timing.start, end, zone, pulse, preferences.stages, english)
        }
        if (e.layout == TimelineKind.EXERCISE && timing != null && end != null) {
            ExerciseBody(e, timing.start, end, zone, pulse, english, workout)
        }
        if (e.layout == TimelineKind.MEAL) mealBody()
        // The card shows exactly what sessionAppsForDetails returns and is skipped when that list
        // is empty.
        val appsThatFit = sessionAppsForDetails(e)
        if (appsThatFit.isNotEmpty()) AppsCard(appsThatFit, e.styleKey, english)
        // When the phone layout shows fewer apps than appTotals holds, some were left out, and
        // this hint explains why; it uses tr rather than the english flag.
        if (e.layout == TimelineKind.PHONE && appsThatFit.size < e.appTotals.size) {
            Text(
                tr(
                    "Показаны приложения дольше порога из настроек.",
                    "Apps longer than the display threshold are shown.",
                ),
                Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // takeIf turns an empty list into null, so no empty photo card is drawn.
        val preservedPhotos = core?.originalPhotos?.takeIf { it.isNotEmpty() }
        if (preservedPhotos != null) DetailCard(if (english) "Original photos" else "Исходные фотографии") {
            PhotoThumbnails(preservedPhotos)
        }
        // Notes and author entries get no source card. The card's action is wired only when there
        // is more than one original and a handler is given, otherwise it receives null.
        if (e.kind != "note" && e.kind != "author") {
            SourceCard(
                sourceSummary(e, english),
                english,
                e.id.uuid(),
                core?.lines.orEmpty(),
                if (e.originals.size > 1 && onOriginals != null) { { onOriginals(e) } } else null,
            )
        }
    }
}

/**
 * Shows workout values first, then graphs, then laps. A run with a positive distance drops the
 * Duration, Distance and Average pace rows but keeps Speed. Distance has three states: null,
 * exactly 0 and positive, and each changes which rows and trends appear.
 */
@Composable
private fun ExerciseBody(
    entry: DayEntry,
    start: Instant,
    end: Instant,
    zone: ZoneId,
    pulse: List<PulseMinute>,
    english: Boolean,
    workout: WorkoutExtras?,
) {
    // Seconds come from milliseconds as a double, so fractions survive; 90 500 ms gives 90.5 s.
    val seconds = Duration.between(start, end).toMillis() / 1000.0
    // meters keeps a finite value of 0.0 or more, while validMeters also drops zero. A zero
    // distance still shows a Distance row but no speed, pace or stride.
    val meters = entry.amount?.meters?.takeIf { it.isFinite() && it >= 0.0 }
    val validMeters = meters?.takeIf { it > 0.0 }
    // An entry counts as running only when both the style matches and the distance is positive.
    val running = entry.styleKey == "activity:running" && validMeters != null
    // Filtering is redone only when the pulse list or the interval changes.
    val heart = remember(pulse, start, end) { pulseOf(pulse, start, end) }
    DetailValues(
        buildList {
            if (!running) {
                add(DetailValue(if (english) "Duration" else "Длительность", LegacyFormat.precise(start, end)))
            }
            // Both the average and the maximum are truncated with toInt; samples 120.6 and 130.9
            // show "125 bpm" with "max 130".
            if (heart.isNotEmpty()) add(
                DetailValue(
                    if (english) "Pulse" else "Пульс",
                    "${heart.map { it.second }.average().toInt()} ${if (english) "bpm" else "уд/мин"}",
                    (if (english) "average · max " else "средний · макс. ") +
                        heart.maxOf { it.second }.toInt(),
                )
            )
            // Calories are truncated to whole kcal, so 349.9 shows as 349.
            entry.amount?.kcal?.let {
                add(
                    DetailValue(
                        if (english) "Calories" else "Калории",
                        "${it.toInt()} ${if (english) "kcal" else "ккал"}",
                        if (english) "saved with the workout" else "по записи тренировки",
                    )
                )
            }
            // Stride is meters per step times 100, giving centimetres, and it is shown only with a
            // positive distance and a positive step count. For example, 5000 m over 6500 steps
            // gives "76.92 cm".
            workout?.steps?.let { steps ->
                add(
                    DetailValue(
                        if (english) "Steps" else "Шаги",
                        steps.toString(),
                        validMeters?.takeIf { steps > 0L }
                            ?.let {
                                (if (english) "Stride: " else "Длина шага: ") +
                                    String.format(DayFormat.locale(english), "%.2f", it / steps * 100) +
                                    (if (english) " cm" else " см")
                            },
                    )
                )
            }
            // m/s times 3.6 gives km/h; 5000 m in 1800 s is about 2.78 m/s, shown as "10.0 km/h".
            if (validMeters != null && seconds > 0.0) add(
                DetailValue(
                    if (english) "Speed" else "Скорость",
                    String.format(DayFormat.locale(english), "%.1f", validMeters / seconds * 3.6) +
                        (if (english) " km/h" else " км/ч"),
                    if (english) "average" else "средняя",
                )
            )
            // The distance row also shows 0. Pace is seconds × 1000 / meters, which is seconds per
            // km: 1800 s over 5000 m gives 360. That is the same unit as the lap pace below.
            if (!running && meters != null) {
                add(DetailValue(if (english) "Distance" else "Расстояние", DayFormat.km(meters, english)))
                if (meters > 0 && seconds > 0) add(
                    DetailValue(
                        if (english) "Average pace" else "Средний темп",
                        LegacyFormat.pace(seconds * 1000 / meters),
                        if (english) "min/km · with stops" else "мин/км · с остановками",
                    )
                )
            }
            // Elevation is truncated to whole metres, and the note names the source package when
            // the entry has one.
            workout?.elevation?.let {
                add(
                    DetailValue(
                        if (english) "Elevation gain" else "Набор высоты",
                        "${it.toInt()} ${if (english) "m" else "м"}",
                        entry.core?.facts?.pkg?.let { pkg -> sourceLabel(pkg, english) },
                    )
                )
            }
        }
    )
    // Only an exact zero distance removes the PACE and STRIDE trends, because those graphs would
    // divide by zero distance. A null distance keeps every trend.
    val workoutForDetail =
        if (meters == 0.0 && workout != null) {
            // copy changes only trends, and the caller's WorkoutExtras is left as it was.
            workout.copy(
                trends = workout.trends.filterNot {
                    it.metric == "PACE" || it.metric == "STRIDE"
                },
            )
        } else {
            workout
        }
    // The flag tells the graphs whether a positive distance exists, and heart holds the same
    // filtered samples used for the pulse row.
    WorkoutGraphs(entry.id.uuid(), heart, workoutForDetail, validMeters != null, start, end, zone, english)
    // Laps come from the entry facts; without facts the list is empty and no card is drawn.
    val laps = entry.core?.facts?.laps.orEmpty()
    if (laps.isNotEmpty()) {
        DetailCard(if (english) "Source laps" else "Круги источника") {
            laps.forEachIndexed { index, lap ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Laps are numbered from 1 and labelled with their distance when it is finite
                    // and not negative, otherwise with the generic "Lap".
                    Text("${index + 1}. ${lap.meters?.takeIf { it.isFinite() && it >= 0.0 }?.let { DayFormat.km(it, english) } ?: if (english) "Lap" else "Круг"}")
                    Text(LegacyFormat.precise(lap.start, lap.end), style = MaterialTheme.typography.labelMedium)
                    Text(
                        lap.meters?.takeIf { it > 0 }?.let {
                            // Milliseconds divided by metres equals seconds per km, matching the
                            // unit of the overall pace. For example, 300 000 ms over 1000 m gives
                            // 300. A lap without a positive distance shows "—".
                            LegacyFormat.pace(Duration.between(lap.start, lap.end).toMillis() / it) + (if (english) " /km" else " /км")
                        } ?: "—",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * The stage chart needs both the preference and at least one stage. The pulse card needs two or
 * more samples, whereas the exercise pulse row needs only one.
 */
@Composable
private fun SleepBody(stages: List<SleepSegment>, start: Instant, end: Instant, zone: ZoneId, pulse: List<PulseMinute>, showStages: Boolean, english: Boolean) {
    if (showStages && stages.isNotEmpty()) {
        SleepChartCard(stages, start, end, zone, english)
    }
    val heart = remember(pulse, start, end) { pulseOf(pulse, start, end) }
    // The average is truncated like the exercise value, and the card holds the text and a chart of
    // the same samples.
    if (heart.size > 1) DetailCard(if (english) "Pulse during sleep" else "Пульс во сне") {
        Text(
            (if (english) "On average " else "В среднем ") +
                heart.map { it.second }.average().toInt() + (if (english) " bpm" else " уд/мин"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        PulseChart(heart, start, end, false, zone, english, "sleep-pulse-chart")
    }
}

/**
 * Shows meal photos, the meal composition, its description and a portion form. Editing is allowed
 * only for a live, single-source meal, and the form opens through the dialog state.
 */
@Composable
internal fun MealBody(
    g: PreviewGraph,
    e: DayEntry,
    english: Boolean,
    onChanged: () -> Unit,
) {
    val items = e.core?.facts?.meal?.items.orEmpty()
    // Editing requires a meal with a core that is not itself an original of another entry, with at
    // most one original and a status outside the listed set.
    val editable = e.kind == "meal" && e.core != null && e.originalOf == null &&
        e.originals.size <= 1 &&
        e.status !in setOf("deleted", "conflict", "retired", "source-review")
    val entryKey = e.id.uuid()
    // null means closed, and "foods" or "photos" names the tab to open. The value survives
    // recreation and starts over for each entry uuid.
    var dialog by rememberSaveable(entryKey) { mutableStateOf<String?>(null) }
    e.photos.takeIf { it.isNotEmpty() }?.let { PhotoThumbnails(it) }
    // Without items, the text is the only content and sits in a card above the composition; with
    // items, it moves below as a collapsible row.
    if (items.isEmpty() && !e.text.isNullOrBlank()) DetailCard(
        modifier = Modifier.testTag("meal-description")
    ) { Text(e.text, style = MaterialTheme.typography.bodyMedium) }
    // Keying by the entry uuid gives MealComposition fresh internal state whenever another entry
    // is shown.
    key(entryKey) {
        MealComposition(
            g = g,
            entry = e,
            meal = e.core?.facts?.meal,
            editable = editable,
            onAdd = { dialog = "foods" },
            onAddPhoto = { dialog = "photos" },
            onChanged = onChanged,
        )
    }
    if (items.isNotEmpty() && !e.text.isNullOrBlank()) {
        MealDescriptionRow(e.text, entryKey, english)
    }
    // Saving closes the form before calling onChanged so the caller can reload; dismissing only
    // closes it.
    dialog?.let { tab ->
        MealPortionForm(
            g = g,
            target = e.id,
            startWithPhotos = tab == "photos",
            onDismiss = { dialog = null },
            onSaved = {
                dialog = null
                onChanged()
            },
        )
    }
    // Only the number of estimates is shown, and an empty list shows nothing.
    e.core?.facts?.meal?.estimates?.takeIf { it.isNotEmpty() }?.let {
        Text(
            (if (english) "Estimates saved with the entry: " else "Оценок еды в записи: ") + it.size,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A collapsed row shows a one-line, end-aligned, ellipsized preview, and tapping anywhere on the
 * surface expands the full text under a divider.
 */
@Composable
private fun MealDescriptionRow(text: String, entryKey: String, english: Boolean) {
    // Saved per entry key together with a fixed tag, so each entry keeps its own expanded flag.
    var expanded by rememberSaveable(entryKey, "meal-desc") { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = { expanded = !expanded },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("meal-description-toggle"),
        color = colors.surface,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (english) "Description" else "Описание",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (!expanded) {
                    Text(
                        text,
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // The spacer takes the preview's weight so the arrow stays at the end when the
                    // preview is hidden.
                    Spacer(Modifier.weight(1f))
                }
                Icon(
                    if (expanded) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.onSurfaceVariant,
                )
            }
            if (expanded) {
                HorizontalDivider(color = colors.outlineVariant)
                // This reuses the "meal-description" tag of MealBody's card. The two never
                // coexist, since the card needs no items and this row needs some.
                Text(
                    text,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                        .testTag("meal-description"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Bars are scaled against the longest app, with each time counted in nanoseconds as ms × 1 000 000
 * + nanos. For example, 1500 ms and 250 000 ns make 1 500 250 000.
 */
@Composable
private fun AppsCard(apps: List<SessionApp>, styleKey: String, english: Boolean) {
    // coerceAtLeast(1) keeps the division below from hitting zero when every app has zero time.
    val max = apps.maxOf { it.ms * 1_000_000L + it.nanos }.coerceAtLeast(1L)
    val accent = entryPaint(styleKey).accent
    DetailCard(if (english) "Apps" else "Приложения") {
        apps.forEach { app ->
            val actual = app.ms * 1_000_000L + app.nanos
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("detail-app"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(app.app, Modifier.size(28.dp))
                Column(Modifier.weight(1f)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(app.label, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            LegacyFormat.duration(actual / 1_000_000, english),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    LinearProgressIndicator(
                        progress = remember(actual, max) { { (actual.toDouble() / max).toFloat().coerceAtLeast(0.01f) } },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(6.dp),
                        color = accent,
                        trackColor = MaterialTheme.colorScheme.surfaceContainer,
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                }
            }
        }
    }
}

/**
 * Shows a horizontal strip of 88dp thumbnails and an optional dashed add tile. Tapping a photo
 * stores its path, which opens a full-size viewer dialog.
 */
@Composable
internal fun PhotoThumbnails(files: List<File>, onAdd: (() -> Unit)? = null) {
    // With no photos and no add action, nothing is drawn, not even an empty row.
    if (files.isEmpty() && onAdd == null) return
    // Holds the path in the viewer, or null when it is closed, and survives recreation so an open
    // viewer reopens.
    var source by rememberSaveable { mutableStateOf<String?>(null) }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(files) { _, file ->
            val bitmap by produceState<Bitmap?>(null, file.path) {
                value = MediaArchive.listThumbnail(file)
            }
            Box(
                Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .clickable(role = Role.Button) { source = file.path }
                    .testTag("meal-photo-thumbnail"),
                contentAlignment = Alignment.Center,
            ) {
                bitmap?.let {
                    Image(
                        it.asImageBitmap(),
                        contentDescription = tr("Открыть фото в лучшем качестве", "Open photo at higher quality"),
                        Modifier.size(88.dp),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Icon(
                    Icons.Outlined.Image,
                    contentDescription = tr("Фото недоступно", "Photo is unavailable"),
                    Modifier.size(22.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The add tile always comes after the photos and exists only when onAdd is given.
        if (onAdd != null) item {
            val outline = MaterialTheme.colorScheme.outlineVariant
            Box(
                Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .drawBehind {
                        // The dashed outline is drawn by hand with a 2dp stroke in 5dp dashes and
                        // 3dp gaps. Its 14dp corner radius matches the clip.
                        val radius = 14.dp.toPx()
                        drawRoundRect(
                            color = outline,
                            cornerRadius = CornerRadius(radius),
                            style = Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    intervals = floatArrayOf(5.dp.toPx(), 3.dp.toPx()),
                                    phase = 0f,
                                ),
                            ),
                        )
                    }
                    .clickable(role = Role.Button, onClick = onAdd)
                    .testTag("meal-add-photo"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Add,
                    contentDescription = tr("Добавить фото", "Add photo"),
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // usePlatformDefaultWidth = false lets the viewer span the screen width minus 16dp padding.
    source?.let { path ->
        Dialog(
            onDismissRequest = { source = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("meal-photo-viewer"),
                shape = RoundedCornerShape(20.dp),
            ) {
                Column {
                    IconButton({ source = null }, Modifier.align(Alignment.End)) {
                        Icon(
                            Icons.Outlined.Close,
                            contentDescription = tr("Закрыть просмотр фото", "Close photo viewer"),
                        )
                    }
                    // The full image is loaded each time the dialog opens for a path, and until it
                    // arrives only the close button shows.
                    val bitmap by produceState<Bitmap?>(null, path) {
                        value = MediaArchive.open(path)
                    }
                    bitmap?.let {
                        Image(
                            it.asImageBitmap(),
                            contentDescription = tr("Крупный просмотр фото", "Enlarged photo"),
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(0.65f)
                                .padding(12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Converts the text once per distinct value and shows it as large body text.
 */
@Composable
internal fun CalendarDescription(value: String) {
    val rendered = remember(value) { calendarDescription(value) }
    Text(rendered, Modifier.testTag("calendar-description"), style = MaterialTheme.typography.bodyLarge)
}

// Plain text is shown as is; markup is rendered without scripts, styles and images, and links become underlined text.
internal fun calendarDescription(value: String): AnnotatedString {
    // Markup means a listed tag name followed by whitespace, ">" or "/>". So "<br/>" counts, but
    // "a < b" and "<brx>" do not. script, style and img are listed so they are detected and then
    // removed.
    val hasMarkup = Regex(
        """</?(?:p|div|br|strong|b|em|i|u|ul|ol|li|a|span|h[1-6]|blockquote|table|tr|td|script|style|img)(?:\s|/?>)""",
        RegexOption.IGNORE_CASE,
    ).containsMatchIn(value)
    // Text with no tags but with an entity such as &amp; still needs parsing, or the raw entity
    // would be shown.
    val hasEntities = Regex("""&(?:amp|lt|gt|quot|apos|nbsp|#\d+|#x[0-9a-fA-F]+);""").containsMatchIn(value)
    // Plain text is returned unchanged, keeping its line breaks.
    if (!hasMarkup && !hasEntities) return AnnotatedString(value)
    // Markup path: script and style blocks are removed with their contents, with a lazy match
    // across lines and a backreference to the same closing tag, then img tags. Entity-only path:
    // angle brackets are escaped and "\n" becomes "<br>" so HTML parsing keeps line breaks; "Tom
    // &amp; Jerry\nnext" shows "Tom & Jerry" and "next" on two lines.
    val safeHtml = if (hasMarkup) Regex(
        """<(script|style)\b[^>]*>.*?</\1\s*>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
        .replace(value, "")
        .replace(Regex("""<img\b[^>]*>""", RegexOption.IGNORE_CASE), "")
    else value.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
    // Anchors become underline tags, which drops href, so links show as underlined text that is
    // not clickable.
    return AnnotatedString.fromHtml(
        safeHtml
            .replace(Regex("""<a\b[^>]*>""", RegexOption.IGNORE_CASE), "<u>")
            .replace(Regex("""</a\s*>""", RegexOption.IGNORE_CASE), "</u>"),
    )
}
