/*
 * Shows two full-screen dialogs over stored source records: sleep records across three days around
 * a chosen day, and all originals of one day. Both screens read through storedPage, which fetches
 * one page on IO. Each screen keeps the key of the last shown row as its cursor. A change to that
 * cursor, to the day or to the store's change signal reruns the read through produceState. Rows
 * are drawn by the shared StoredCard, whose status line comes from sleepRecordState or
 * authorState. StoredPager offers going back to the start or on to the next page.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Размер страницы сохранённого журнала. */
private const val STORED_PAGE = 24

/** Компактная отметка без года: «21.05 23:15». */
private val storedStamp = DateTimeFormatter.ofPattern("dd.MM HH:mm")

/**
 * Formats in the given zone, so the same instant can show a different day and hour in another
 * zone. The stamp carries no year, so it stays unambiguous only within the few days these screens
 * cover.
 */
private fun stamp(t: Instant, zone: ZoneId) = t.atZone(zone).format(storedStamp)

/** Срок строки сохранённого журнала в поясе [zone]: одна отметка или интервал; без времени —
 *  подзаголовок записи. */
private fun storedRange(e: DayEntry, zone: ZoneId): String {
    // A record without timing shows its subtitle in place of a time.
    val t = e.timing ?: return e.subtitle
    val s = stamp(t.start, zone)
    // The end is dropped when it is missing or equals the start, so a point event gets one stamp.
    // A start at 23:15 and an end at 07:05 the next morning gives two stamps joined by " — ".
    val end = t.end?.takeIf { it != t.start }
    return s + (end?.let { " — " + stamp(it, zone) } ?: "")
}

/** Одна страница сохранённого журнала, читается на IO. Сбой чтения даёт пустую страницу с
 *  признаком [StoredPage.failed]; отмена корутины пробрасывается. */
private suspend fun storedPage(
    g: PreviewGraph, from: Instant, to: Instant, sleepOnly: Boolean, after: Triple<Long, Int, ByteArray>?,
): StoredPage = withContext(Dispatchers.IO) {
    // Everything inside runs on the IO dispatcher. The caller's produceState keeps the previous
    // value until this returns.
    try {
        val rows = g.reader.storedRecords(
            from, to, sleepOnly = sleepOnly, after = after, limit = STORED_PAGE,
        )
        // More rows exist only when the reader returned more than STORED_PAGE rows. Twenty-five
        // rows show 24 with more = true, while exactly 24 rows show all of them with more = false.
        StoredPage(rows.take(STORED_PAGE), rows.size > STORED_PAGE)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a produceState restarted by a key change is not turned
        // into a failed page.
        throw e
    } catch (e: Exception) {
        // Any other error gives an empty page with failed set and more false, so the screen shows
        // the error text and no next button.
        StoredPage(emptyList(), false, failed = true)
    }
}

/**
 * Полноэкранный просмотр сохранённых записей сна за выбранный и соседние дни: состояние каждой
 * записи относительно ленты дня и кнопка повторного чтения из Health Connect.
 */
@Composable
fun SleepRecordsScreen(
    g: PreviewGraph,
    day: LocalDate,
    v: DayView?,
    onOpen: (DayEntry) -> Unit,
    onClose: () -> Unit,
) {
    // Read once per composition and passed to the refresh call and to the helpers that build each
    // row's text.
    val english = english()
    // Uses the zone id stored with the DayView. A null view or an id that ZoneId.of rejects falls
    // back to the system default, because runCatching turns the exception into the default.
    val zone = remember(v?.zone) { runCatching { ZoneId.of(v?.zone) }.getOrDefault(ZoneId.systemDefault()) }
    // The window runs from the start of the previous day to the start of the day after next,
    // covering three calendar days in this zone.
    val from = day.minusDays(1).atStartOfDay(zone).toInstant()
    val to = day.plusDays(2).atStartOfDay(zone).toInstant()
    // Each new value from the store's change flow is a produceState key below, so saved data
    // rereads the page and the context.
    val changes by g.store.changes.collectAsState()
    val scope = rememberCoroutineScope()
    // The screen's lifecycle is handed to the refresh call together with the coroutine scope.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var refreshing by remember { mutableStateOf(false) }
    // Keyed on day, so a refresh message from another day is cleared when the day changes.
    var message by remember(day) { mutableStateOf<String?>(null) }
    // Ключ последней строки предыдущей страницы; null — чтение с начала.
    var paged by remember(day) { mutableStateOf<Triple<Long, Int, ByteArray>?>(null) }
    // Keyed on day, changes and the cursor. The value starts as null, which shows the progress
    // bar. Later restarts keep the old page on screen until the new one arrives.
    val storedPage by produceState<StoredPage?>(
        null, day, changes, paged,
    ) { value = storedPage(g, from, to, sleepOnly = true, after = paged) }
    // Context is reread on every change. While it is still null, sleepRecordState skips the
    // source-enabled check.
    val context by produceState<JSONObject?>(null, changes) {
        value = withContext(Dispatchers.IO) { readContext(g) }
    }
    // id оригиналов сна, показанных в ленте дня (вместе с оригиналами объединённых карточек).
    val rendered = remember(v) {
        (v?.entries ?: emptyList())
            .filter { it.styleKey == "kind:SLEEP" && it.core != null }
            .flatMap { e ->
                if (e.originals.isEmpty()) listOf(e.id.uuid()) else e.originals.map { it.id.uuid() }
            }.toSet()
    }
    // id самих карточек сна в ленте дня.
    val onCard = remember(v) {
        (v?.entries ?: emptyList())
            .filter { it.styleKey == "kind:SLEEP" && it.core != null }.map { it.id.uuid() }.toSet()
    }
    // Without platform default width and with decorFitsSystemWindows off, the dialog fills the
    // screen edge to edge. safeDrawingPadding below keeps content clear of the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false,
        ),
    ) {
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The back control calls the same onClose as dismissing the dialog.
            ScreenTopBar(tr("Сон", "Sleep"), onClose, testTag = "sleep-records-back")
            // weight(1f) gives this scrolling column all the height left under the top bar.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp)
                    .testTag("sleep-records-page"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                    Text(tr("Сохранённые записи сна", "Saved sleep records"), style = MaterialTheme.typography.headlineSmall)
                    // The zone id is printed so the stamps on the cards can be read in the same
                    // zone.
                    Text("$day${tr(" и соседние дни · ", " and the neighbouring days · ")}${zone.id}")
                    // The feed bounds are rebuilt from epoch seconds plus nanoseconds. The line is
                    // absent when there is no DayView.
                    v?.let { view ->
                        Text(
                            tr("В ленте: ", "On the feed: ") +
                                "${stamp(Instant.ofEpochSecond(view.start, view.startNano.toLong()), zone)} " +
                                "— ${stamp(Instant.ofEpochSecond(view.end, view.endNano.toLong()), zone)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    OutlinedButton(
                        {
                            // Set synchronously before launching, so the button is disabled in the
                            // same frame and cannot start a second refresh.
                            refreshing = true; message = null
                            // The scope from rememberCoroutineScope is cancelled when the dialog
                            // leaves composition, which cancels a refresh still running.
                            scope.launch {
                                // The first callback delivers messages to show. The trailing one
                                // sets refreshing, and the button stays disabled until it receives
                                // false.
                                refreshSleepRecords(g, from, to, lifecycle, english, { message = it }) {
                                    refreshing = it
                                }
                            }
                        },
                        Modifier.testTag("sleep-records-refresh"),
                        enabled = !refreshing,
                    ) {
                        Icon(
                            Icons.Filled.Refresh, null, Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (refreshing) tr("Обновление…", "Refreshing…")
                            else tr("Обновить данные", "Refresh data"),
                        )
                    }
                    Text(
                        tr(
                            "Обновление заново читает сон из Health Connect за выбранный и соседние дни. " +
                                "Здесь также видны копии и записи, которые источник пометил удалёнными.",
                            "Refresh reads sleep from Health Connect again for this day and the adjacent days. " +
                                "Copies and records marked as deleted by the source are also shown here.",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Local copy of the delegated state so the null check smart-casts.
                    val stored = storedPage
                    // Пока страница читается — полоса загрузки вместо пустого экрана.
                    if (stored == null) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        // A failed page has no rows. Failure shows only this error, and the
                        // empty-list text below is suppressed.
                        if (stored.failed) {
                            Text(
                                tr("Список изменился или недоступен. Начните чтение заново.",
                                    "The list changed or is unavailable. Start reading again."),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        if (stored.rows.isEmpty() && !stored.failed) Text(
                            tr("За эти дни записей сна в дневнике нет.",
                                "There are no sleep records in the diary for these days."),
                            Modifier.testTag("sleep-records-empty"),
                        )
                        for (r in stored.rows) {
                            val e = r.entry
                            // The source line falls back to sourceSummary when rowSource gives
                            // only blanks. StoredCard then drops any line that is still blank.
                            val lines = listOf(storedRange(e, zone), rowSource(e, english).ifBlank { sourceSummary(e, english) })
                            // Sleep cards pass no source fields, so the field toggle never
                            // appears, and they omit the icon.
                            StoredCard(
                                e, displayTitle(e, english), lines,
                                sleepRecordState(v, english, rendered, onCard, context, e),
                                "sleep-record-${e.id.uuid()}",
                                withIcon = false,
                            ) { onOpen(e) }
                        }
                        // The next action reads the last row of this page. It can only be pressed
                        // when more is true, which by storedPage means 24 rows are present, so
                        // last() has a row.
                        StoredPager(
                            paged != null, stored.more,
                            { paged = null }, { paged = stored.rows.last().key },
                        )
                    }
            }
        } }
    }
}

/** Состояние записи сна относительно ленты выбранного дня; первая подходящая причина побеждает. */
private fun sleepRecordState(
    view: DayView?,
    english: Boolean,
    rendered: Set<String>,
    onCard: Set<String>,
    context: JSONObject?,
    e: DayEntry,
    ): String {
    // Facts may be missing. The source-enabled rule is then skipped for this record.
    val cut = e.core?.facts
    val t = e.timing
    // A record counts as inside when it starts before the view end and ends after the view start,
    // using its start when there is no end. Both comparisons are strict, so with a view starting
    // at 21:00, a record lasting 20:00–21:00 is outside.
    val inside = view != null && t != null &&
        t.start.isBefore(Instant.ofEpochSecond(view.end, view.endNano.toLong())) &&
        (t.end ?: t.start).isAfter(Instant.ofEpochSecond(view.start, view.startNano.toLong()))
    // Branches are tried in order: hidden by the user, deleted at the source, source disabled,
    // outside the day, shown only as a copy, on the feed, and otherwise within the day but not
    // shown.
    return when {
        e.userHidden -> if (english) "Removed from the feed by you" else "Удалено из ленты вами"
        e.status == "deleted" -> if (english) "Marked as deleted in the source"
            else "Помечено удалённым в источнике"
        // Runs only when both facts and context are loaded. A missing source device is passed as
        // an empty string.
        cut != null && context != null && !LocalDayReader.sourceEnabled(
            context, cut.origin, cut.pkg, cut.sourceDevice.orEmpty(),
        ) -> if (english) "The source is switched off in RalreVel data access settings"
            else "Источник отключён в RalreVel в разделе «Доступ к данным»"
        // Checked before the feed sets, so a record outside the bounds never reports feed
        // membership.
        !inside -> if (english) "Outside the boundaries of the selected day" else "Вне выбранных границ дня"
        // Оригинал показан в ленте только через чужую карточку.
        e.id.uuid() in rendered && e.id.uuid() !in onCard -> if (english) "A copy: the shared card is shown"
            else "Копия: показана общая карточка"
        // Reached only when the id is in both sets, because the copy case above took ids missing
        // from onCard.
        e.id.uuid() in rendered -> if (english) "On the feed of the selected day" else "В ленте выбранного дня"
        else -> if (english) "Within the day, not on the feed" else "В границах дня, в ленте не показана"
    }
}

/** Карточка сохранённой записи — общая для записей сна и оригиналов; поля источника
 *  раскрываются по кнопке. */
@Composable
private fun StoredCard(
    e: DayEntry,
    title: String,
    lines: List<String>,
    state: String,
    testTag: String,
    fields: List<Pair<String, String>> = emptyList(),
    withIcon: Boolean = true,
    onOpen: () -> Unit,
) {
    // Only the accent color is used here, for the optional icon.
    val p = entryPaint(e.styleKey)
    val english = english()
    // rememberSaveable survives configuration changes. Keying it on testTag means a different
    // record drawn in the same list slot starts collapsed.
    var showFields by rememberSaveable(testTag) { mutableStateOf(false) }
    OutlinedCard(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (withIcon) EntryIcon(e, Modifier.size(20.dp), p.accent)
            Text(
                title,
                Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Blank lines are skipped so a missing range or source leaves no empty gap.
        lines.filter { it.isNotBlank() }.forEach {
            Text(it, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        Text(state, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The toggle exists only when fields were passed. The originals screen passes up to 24,
        // while sleep and hidden cards pass none.
        if (fields.isNotEmpty()) {
            TextButton(
                { showFields = !showFields },
                Modifier.testTag("$testTag-fields"),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text(
                    if (showFields) tr("Скрыть поля источника", "Hide the source fields")
                    else tr("Показать поля источника", "Show the source fields"),
                )
            }
            // Each field shows a label and then its value. The value is cut to 400 characters
            // before the four-line limit applies.
            if (showFields) for ((k, v) in fields) {
                Text(DetailLabels.label(k, english), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    DetailLabels.value(k, v, english).take(400),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    } }
}

/** Кнопки листания сохранённого журнала: «в начало» и «дальше»; без обеих возможностей не
 *  показываются вовсе. */
@Composable
private fun StoredPager(notFirst: Boolean, more: Boolean, onStart: () -> Unit, onNext: () -> Unit) {
    // A single page viewed from its start needs neither button, so the row is omitted. Otherwise
    // both buttons show, each disabled when it has nothing to do.
    if (!notFirst && !more) return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onStart, Modifier.testTag("stored-start"), enabled = notFirst) {
            storedStartLabel()
        }
        TextButton(onNext, Modifier.testTag("stored-next"), enabled = more) {
            storedNextLabel()
        }
    }
}

/**
 * Полноэкранный журнал сохранённых оригиналов источников за один день с переходом к соседним
 * дням и постраничным чтением.
 */
@Composable
fun OriginalsScreen(
    g: PreviewGraph,
    initial: LocalDate,
    onOpen: (DayEntry) -> Unit,
    onHistory: () -> Unit,
    onClose: () -> Unit,
) {
    val english = english()
    // Remembered once, so a system zone change while the screen is open does not move the day
    // bounds.
    val zone = remember { ZoneId.systemDefault() }
    // The day is saved as an ISO string, which rememberSaveable can store, and is parsed again on
    // each composition.
    var d by rememberSaveable { mutableStateOf(initial.toString()) }
    val day = LocalDate.parse(d)
    // Ключ листания привязан к дню и сбрасывается при его смене.
    var token by remember(d) { mutableStateOf<Triple<Long, Int, ByteArray>?>(null) }
    // Счётчик повторных чтений: его смена перезапускает загрузку страницы.
    var reloads by remember { mutableIntStateOf(0) }
    // Any store change rereads both the page and the list of hidden entries.
    val changes by g.store.changes.collectAsState()
    // Keys are the day, cursor, reload counter and changes. Any of them restarts the read.
    val stored by produceState<StoredPage?>(
        null, d, token, reloads, changes,
    ) {
        // Cleared first, so every reread shows the progress bar instead of the previous day's or
        // page's rows.
        value = null
        // The window covers one day in the system zone, from its start to the start of the next
        // day.
        value = storedPage(g, day.atStartOfDay(zone).toInstant(),
            day.plusDays(1).atStartOfDay(zone).toInstant(), sleepOnly = false, after = token)
    }
    // Записи дня, убранные из ленты (DayView.archived): их карточка открывает подробности, где их возвращают в ленту.
    val hidden by produceState(emptyList<DayEntry>(), d, changes) { value = g.day(day, false).archived }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false, decorFitsSystemWindows = false,
        ),
    ) {
        // PageSystemBars is called in the dialog content just before the full-screen surface.
        PageSystemBars()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Column(
            Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            ScreenTopBar(tr("Сохранённые оригиналы", "Saved originals"), onClose, testTag = "originals-back")
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .testTag("originals-page"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    tr("Сохранённые оригиналы", "Saved originals"),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    tr(
                        "Записи в том виде, в каком их передал источник: сон, тренировки, еда и планы " +
                            "календаря. Ваши правки названия и времени показаны отдельно и оригинал не заменяют.",
                        "Records as the source gave them: sleep, workouts, meals and calendar plans. " +
                            "Your edits of the title and time are shown separately and never replace the original.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        {
                            // Moving the day changes d, and the cursor remembered under d starts
                            // again at null, so the new day opens on its first page.
                            d = day.minusDays(1).toString()
                        },
                        Modifier.testTag("originals-previous-day"),
                    ) { previousDayLabel() }
                    Text(
                        DayFormat.spoken(day, english), Modifier.weight(1f).testTag("originals-day"),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Enabled only while the shown day is before today in this zone, so browsing
                    // cannot go past today.
                    OutlinedButton(
                        {
                            d = day.plusDays(1).toString()
                        },
                        Modifier.testTag("originals-next-day"),
                        enabled = day < LocalDate.now(zone),
                    ) { nextDayLabel() }
                }
                // Local copy so the null check smart-casts the delegated state.
                val stored = stored
                if (stored == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    if (stored.failed) Text(
                        tr("Список изменился или недоступен. Начните чтение заново.",
                            "The list changed or is unavailable. Start reading again."),
                        color = MaterialTheme.colorScheme.error,
                    )
                    if (stored.rows.isEmpty() && !stored.failed) Text(
                        tr("За этот день записей источников в дневнике нет.",
                            "There are no source records in the diary for this day."),
                        Modifier.testTag("originals-empty"),
                    )
                    // Rows stay in the reader's order. The pager cursor is always the key of the
                    // last row drawn here.
                    for (r in stored.rows) {
                        val e = r.entry
                        val f = e.core?.facts
                        // Исправленное время: показывается начало по источнику из ключа строки.
                        val t = e.timing
                        // For a corrected timing, the key's first two parts are read as epoch
                        // seconds and nanoseconds, giving the start the source gave. The user's
                        // own range appears in the author line instead.
                        val range =
                            if (t != null && t.corrected) tr("Начало по источнику: ", "Start by the source: ") +
                                stamp(Instant.ofEpochSecond(r.key.first, r.key.second.toLong()), zone)
                            else storedRange(e, zone)
                        // listOfNotNull drops the source line when the record has no facts.
                        val lines = listOfNotNull(
                            range,
                            f?.let {
                                // A calendar name wins over a package. A non-user origin without a
                                // package falls through to the own-entry text.
                                when {
                                    it.calendar != null -> tr("Календарь: ", "Calendar: ") + it.calendar
                                    it.origin != "USER" && it.pkg != null ->
                                        tr("Источник: ", "Source: ") + sourceLabel(it.pkg, english)
                                    else -> tr("Ваша запись", "Your entry")
                                }
                            },
                        )
                        // Заголовок источника, если он есть; иначе отображаемое название записи.
                        val title = f?.sourceTitle?.takeIf(String::isNotBlank) ?: displayTitle(e, english)
                        // The status line lists the author's edits in place of the feed state used
                        // on the sleep screen.
                        val author = authorState(e, zone, english)
                        // Only the first 24 core lines are offered as expandable source fields.
                        StoredCard(
                            e, title, lines, author, "original-${e.id.uuid()}",
                            fields = e.core?.lines.orEmpty().take(24),
                        ) { onOpen(e) }
                    }
                    // Going back to the start also bumps the reload counter, so the first page is
                    // read again and not merely restored.
                    StoredPager(
                        token != null, stored.more,
                        { token = null; reloads++ },
                        { token = stored.rows.last().key },
                    )
                }
                // The removed-entries section sits outside paging and appears only when the day
                // has such entries.
                if (hidden.isNotEmpty()) Text(tr("Убранные из ленты", "Removed from the feed"), style = MaterialTheme.typography.titleMedium)
                for (e in hidden) StoredCard(
                    e, displayTitle(e, english), listOf(storedRange(e, zone)), authorState(e, zone, english), "hidden-${e.id.uuid()}",
                ) { onOpen(e) }
                // Resets to the first page and increments the counter, so a reread happens even
                // when the cursor is already null and nothing has changed.
                TextButton(
                    { token = null; reloads++ },
                    Modifier.testTag("originals-retry"),
                ) { retryLabel() }
                HorizontalDivider()
                Text(
                    tr(
                        "Настройки дневника с их первой сохранённой версией — в «История настроек»; " +
                            "измерения дня с историей правок — в «Показатели выбранного дня».",
                        "The diary settings with their first saved version are in \u00abSettings history\u00bb; " +
                            "the measurements of a day with their edit history are in \u00abMeasurements of the " +
                            "selected day\u00bb.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Opens settings history through the caller's callback and leaves closing this
                // screen to the caller.
                TextButton(onHistory, Modifier.testTag("originals-settings-history")) {
                    settingsHistoryLabel()
                }
            }
        } }
    }
}

/** Подпись о правках автора на карточке оригинала: удаление в источнике, скрытие, своё время,
 *  своё название, комментарии и копия за общей карточкой. */
private fun authorState(e: DayEntry, zone: ZoneId, english: Boolean): String {
    // Facts may be null, and the title rule below then adds nothing.
    val f = e.core?.facts
    // Items are added in a fixed order: deletion, hiding, own time, own title, comment count,
    // copy.
    val lines = buildList {
        if (e.status == "deleted") add(
            if (english) "deleted in the source, kept in the diary"
            else "удалено в источнике, сохранено в дневнике",
        )
        if (e.userHidden) add(if (english) "hidden by you" else "скрыто вами")
        // With a corrected timing, storedRange formats the entry's current timing, which is the
        // user's time.
        e.timing?.takeIf { it.corrected }?.let {
            add((if (english) "your time: " else "ваше время: ") + storedRange(e, zone))
        }
        // Своё название — только если оно отличается от заголовка источника и не подставлено по умолчанию.
        val edited = e.title.takeIf { f?.sourceTitle != null && it != f.sourceTitle && !e.titleDefault }
        // An edited title is cut to 80 characters.
        edited?.let { add((if (english) "your title: " else "ваше название: ") + it.take(80)) }
        if (e.commentItems.isNotEmpty()) add(
            (if (english) "comments: " else "комментарии: ") + e.commentItems.size,
        )
        // Arrays.equals compares the id bytes by content, so a record whose originalOf holds its
        // own id is not reported as a copy.
        if (e.originalOf != null && !Arrays.equals(e.originalOf, e.id)) add(
            if (english) "a copy behind a shared card" else "копия за общей карточкой",
        )
    }
    // Items are joined with " · ". A deleted record with two comments gives "Author: deleted in
    // the source, kept in the diary · comments: 2".
    return if (lines.isEmpty()) {
        if (english) "No author edits" else "Без авторских правок"
    } else (if (english) "Author: " else "Автор: ") + lines.joinToString(" · ")
}

/**
 * Each of these RowScope composables passes its row scope to the matching OriginalsUiSingletons
 * content function for the buttons above.
 */
@Composable private fun RowScope.storedStartLabel() = OriginalsUiSingletons.startButtonContent(this)
@Composable private fun RowScope.storedNextLabel() = OriginalsUiSingletons.nextButtonContent(this)
@Composable private fun RowScope.previousDayLabel() = OriginalsUiSingletons.previousArrowButtonContent(this)
@Composable private fun RowScope.nextDayLabel() = OriginalsUiSingletons.nextArrowButtonContent(this)
@Composable private fun RowScope.retryLabel() = OriginalsUiSingletons.retryButtonContent(this)
@Composable private fun RowScope.settingsHistoryLabel() = OriginalsUiSingletons.settingsHistoryButtonContent(this)
