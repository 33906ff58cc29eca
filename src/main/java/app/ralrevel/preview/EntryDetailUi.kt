/*
 * Draws a diary entry as a list row and as a detail sheet, along with the comment composer, the
 * entry menu and a long-press dialog. EntryDetail derives flags from the entry's status, kind,
 * layout and text. detailEntryItems and detailRest then emit lazy items in a fixed order: header
 * card, optional conflict card, long text or paragraph parts, head, core long texts, comments and
 * author corrections. The expanded map is shared by that list and by commentIndex, which must
 * count the same items to scroll to a newly saved comment. Comment saves and menu changes finish
 * asynchronously and report back through CommentSaves or an error state.
 */
package app.ralrevel.preview

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.RestoreFromTrash
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Text helpers for the entry detail screen: they map entry status codes, action error codes and
// visibility states to the user-facing text, in English or Russian.
fun statusText(status: String, english: Boolean, localOnly: Boolean = false): String = when (status) {
    "hidden" -> if (english) "Hidden by author · archive" else "Скрыто автором · архив"
    "deleted" -> if (english) "Deleted by source · archive" else "Удалено источником · архив"
    "source-review" -> if (english) "Source update needs review · local and author data are kept"
                       else "Обновление источника требует сверки · локальные и авторские данные сохранены"
    "threshold" -> if (english) "Below the display threshold · all apps and comments are in the details"
                   else "Ниже порога показа · все приложения и комментарии доступны в подробностях"
    "conflict" -> if (english) "Conflict: server and your versions are kept" else "Конфликт: серверная и ваша версии сохранены"
    "retired" -> if (english) "Entry needs correction" else "Запись требует исправления"
    "correction" -> if (english) "Totals need reconciliation after a late correction" else "Итоги требуют сверки после поздней поправки"
    else -> if (localOnly) (if (english) "On this phone only" else "Только на этом телефоне")
            else (if (english) "Saved locally · waiting to be sent" else "Сохранено локально · ожидает отправки")
}

/**
 * An entry can be hidden when it is a note or a session, or when it has core data, and it is not
 * the original of a copy group. For example, a "calendar" entry with no core returns false, and
 * any entry whose originalOf is set returns false whatever its kind.
 */
fun hideable(e: DayEntry): Boolean =
    (e.kind == "note" || e.kind == "session" || e.core != null) && e.originalOf == null

/**
 * Unlike hideable, this also accepts the "author" kind and does not exclude originals. A
 * copy-group original can therefore still take comments, which matches the header note that a
 * comment stays with the original.
 */
fun commentable(e: DayEntry): Boolean =
    e.kind == "note" || e.kind == "session" || e.kind == "author" || e.core != null

/**
 * Known error codes get fixed text. Null and the empty string both fall to the generic "Not
 * saved". Any other string is returned unchanged, so raw exception messages stored by
 * entryMenuMutate are shown as they are.
 */
fun actionError(message: String?, english: Boolean): String = when (message) {
    "comment_too_large" -> if (english) "The comment is longer than one record portion (64 KB): shorten or split it"
                           else "Комментарий длиннее одной порции записи (64 КБ): сократите или разделите его"
    "comment_empty" -> if (english) "The comment is empty" else "Комментарий пуст"
    "target_missing" -> if (english) "The entry is not saved on this phone yet" else "Запись ещё не сохранена на телефоне"
    "unsupported_target" -> if (english) "This entry cannot be changed here" else "Эту запись нельзя изменить здесь"
    null, "" -> if (english) "Not saved" else "Не сохранено"
    else -> message
}

/**
 * Only "conflict" and "retired" get wording of their own. Every other value, including "pending",
 * falls to the saved-locally text, so callers that must not show "pending" filter it out before
 * calling.
 */
private fun visibilityStatusText(status: String?, english: Boolean, localOnly: Boolean = false): String = when (status) {
    "conflict" -> if (english) "Visibility: another version was saved meanwhile · repeat the action to apply yours"
                  else "Видимость: тем временем сохранена другая версия · повторите действие, чтобы применить вашу"
    "retired" -> if (english) "Visibility change was refused · repeat the action"
                 else "Изменение видимости отклонено · повторите действие"
    else -> if (localOnly) (if (english) "Visibility saved on this phone only" else "Видимость сохранена только на этом телефоне")
            else (if (english) "Visibility saved locally · waiting to be sent" else "Видимость сохранена локально · ожидает отправки")
}

// One diary entry row: icon, title, main value, time, source, comments and status.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EntryRow(
    e: DayEntry,
    onLongPress: (() -> Unit)? = null,
    onOpen: () -> Unit,
) {
    val english = english()
    val paint = entryPaint(e.styleKey)
    e.timing
    // Without a long-press handler the row gets a plain click and announces no long-press action.
    // Otherwise combinedClickable carries both the open click and the labelled long press.
    val rowInteraction = Modifier.let { base ->
        if (onLongPress == null) base.clickable(onClick = onOpen) else base.combinedClickable(
            onLongClickLabel = if (english) "Entry actions" else "Действия с записью",
            onLongClick = onLongPress,
            onClick = onOpen,
        )
    }
    // The whole row is one clickable surface with a single content description built by
    // entryDescription, and its test tag is derived from the entry's uuid.
    Column(
        Modifier
            .fillMaxWidth()
            .entrySurface(paint, 14.dp)
            .then(rowInteraction)
            .semantics {
                contentDescription = entryDescription(e, english)
            }
            .testTag("row-" + uuid(e.id))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .background(MaterialTheme.colorScheme.surface, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                EntryIcon(e, Modifier.size(20.dp), paint.accent)
            }
            // The title takes the remaining width through weight(1f), so the main value to its
            // right keeps its natural width and the title wraps or ellipsizes instead.
            Text(
                displayTitle(e, english),
                Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
                color = paint.text,
                textDecoration = if (e.status == "deleted") {
                    TextDecoration.LineThrough
                } else {
                    null
                },
            )
            // When mainValue returns null, no value text is placed and the title row holds just
            // the icon and the title.
            mainValue(e, english)?.let { value ->
                Text(
                    value,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                    color = paint.accent,
                )
            }
        }
        // The extra line appears only for the MEAL layout, and only when extraLine returns text
        // for that entry.
        if (e.layout == TimelineKind.MEAL) extraLine(e, english)?.let { line ->
            Text(
                line,
                style = MaterialTheme.typography.labelSmall,
                color = paint.caption,
            )
        }
        Text(
            rowTime(e, english),
            Modifier.testTag("row-time"),
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
            color = paint.caption,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                rowSource(e, english),
                Modifier
                    .weight(1f)
                    .testTag("row-source"),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = paint.text.copy(alpha = 0.8f),
            )
            // The chat icon and counter count commentItems, not the author comments list, and
            // disappear when there are no comment items.
            if (e.commentItems.isNotEmpty()) {
                Icon(
                    Icons.AutoMirrored.Outlined.Chat,
                    if (english) "Comments" else "Комментарии",
                    Modifier.size(14.dp),
                    tint = paint.text,
                )
                Text(
                    e.commentItems.size.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = paint.text,
                )
            }
        }
        val status = e.status
        // Statuses in this set always show a status line. Any other status shows one unless it is
        // "synced" or "deleted" or the diary is local-only. For example, "pending" shows "Saved
        // locally · waiting to be sent" in a synced diary and nothing in a local-only one.
        // "blocked" has no case of its own in statusText, so it shows the fallback text.
        val needsStatus = status in setOf(
            "hidden",
            "threshold",
            "source-review",
            "correction",
            "conflict",
            "retired",
            "blocked",
        ) || (status != "synced" &&
            status != "deleted" &&
            !LocalDiaryLocalOnly.current)
        if (needsStatus) Text(
            statusText(status, english, LocalDiaryLocalOnly.current),
            Modifier.testTag("row-status"),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

// Row-text helpers that build the time label and the source label for a diary entry row.
fun rowTime(e: DayEntry, english: Boolean): String {
    // With no timing the prepared subtitle is used as is. An all-day timing shows the plan label
    // without a clock, and an end equal to the start is treated as a single moment.
    val timing = e.timing
    if (timing == null) return e.subtitle
    if (timing.allDay != null) {
        return if (english) "All day · Plan" else "Весь день · План"
    }
    // The end is discarded when it equals the start, so such an entry falls through to the
    // "Moment" label below.
    val end = timing.end?.takeIf { it != timing.start }
    if (end != null) {
        // Sessions report measured active time instead of the wall-clock span. For 09:00–10:00
        // with activeNanos 1_800_000_000_000, durationMs is 1_800_000 (30 minutes), not the
        // 3_600_000 that Duration.between gives for other kinds.
        val measured = e.amount?.activeNanos?.let { nanos ->
            if (e.kind == "session") nanos / 1_000_000 else null
        }
        val durationMs = measured ?: Duration.between(timing.start, end).toMillis()
        return "${DayFormat.clock(timing.start, timing.zone)} — " +
            "${DayFormat.clock(end, timing.zone)} · ${LegacyFormat.duration(durationMs, english)}"
    }
    return DayFormat.clock(timing.start, timing.zone) +
        if (english) " · Moment" else " · Момент"
}

/**
 * The checks run in priority order. Deleted beats everything, then sessions, the assistant plan,
 * calendar plans and the user's own entries, and only then an app label with an optional source
 * count.
 */
fun rowSource(e: DayEntry, english: Boolean): String {
    val facts = e.core?.facts
    if (e.status == "deleted") {
        return if (english) "Deleted in the source" else "Удалено в источнике"
    }
    if (e.kind == "session") return displayTitle(e, english) + if (english) " · In the foreground" else " · На переднем плане"
    if (facts?.assistantPlan == true) {
        return if (english) "Plan · RalreVel assistant" else "План · Помощник RalreVel"
    }
    if (facts?.calendar != null) {
        return (if (english) "Plan · " else "План · ") + facts.calendar
    }
    // Entries without facts, with origin USER, or without a package are labelled as the user's
    // own. Because of this, sourceLabel below never receives null from this path.
    if (facts == null || facts.origin == "USER" || facts.pkg == null) {
        return if (english) "Your entry" else "Ваша запись"
    }
    // The source count prefers the number of originals and falls back to facts.sourceRecords,
    // never below 1. With no originals and sourceRecords 3 the label reads "<app> · 3 sources".
    // With sourceRecords 0 the count becomes 1 and no suffix is added.
    val chips = max(1, e.originals.size.takeIf { it > 0 } ?: facts.sourceRecords)
    val app = sourceLabel(facts.pkg, english)
    return app + if (chips > 1) {
        if (english) " · $chips sources" else " · $chips источника"
    } else {
        ""
    }
}

/**
 * Detail sheet for one entry: a top bar with back, visibility, menu and edit, an optional menu
 * error line, the lazy detail list and, for commentable entries, the comment composer. After a
 * comment is saved, the list is scrolled to it through scrollTarget and commentIndex.
 */
@Composable
fun EntryDetail(
    graph: PreviewGraph,
    entry: DayEntry,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onTime: () -> Unit,
    onChanged: () -> Unit,
    onResolve: (Boolean) -> Unit,
    onVisibility: (DayEntry, Boolean) -> Unit = { _, _ -> },
    onComposerFocus: () -> Unit = {},
    onOriginals: ((DayEntry) -> Unit)? = null,
    pulse: List<PulseMinute> = emptyList(),
) {
    val english = english()
    val paint = entryPaint(entry.styleKey)
    // Paragraph ranges are computed only when the entry has no long text. They are remembered on
    // both text fields, so a text change recomputes them.
    val parts = remember(entry.text, entry.longText) {
        if (entry.longText == null) archiveParts(entry.text.orEmpty()) else emptyList()
    }
    // A long text is paged from its file by byte size. When longText is null there are no pages
    // and the paragraph ranges are used instead.
    val longParts = remember(entry.longText) {
        entry.longText?.let { Utf8Parts(it.file, it.bytes) }
    }
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // A note whose text is one non-empty paragraph, with no long text, no pending download and no
    // file text, is shown inside the header summary as legacyText rather than as a separate part
    // item.
    val legacyLazy = entry.layout == TimelineKind.NOTE && longParts == null && !entry.textPending && !entry.textFromFile &&
        parts.size == 1 && !parts.single().isEmpty()
    // IntRange is inclusive, so last + 1 is the exclusive end. A range 0..4 yields substring(0,
    // 5), which is five characters.
    val legacyText = if (legacyLazy) entry.text!!.substring(parts.single().first, parts.single().last + 1) else null
    // Body parts are only counted when at least one of them has text.
    val multiParts = if (
        longParts != null ||
        entry.textPending ||
        entry.layout == TimelineKind.MEAL ||
        entry.kind == "calendar" ||
        legacyText != null
    ) 0 else if (parts.any { !it.isEmpty() }) parts.size else 0
    // Calendar entries are passed to the header card as plans.
    val archived = entry.kind == "calendar"
    val deletedByThird = entry.status == "deleted"
    val resolvable = entry.status in setOf("conflict", "retired")
    val needsReview = entry.status == "source-review"
    // Conflict or retired entries own the resolve actions when author actions apply or when they
    // have no core at all. A core entry that is itself an original does not own them.
    val detailActionOwner = resolvable && (authorActionsShown(entry) || entry.core == null)
    // This decides whether the conflict card item exists. A "source-review" entry gets the card,
    // but because detailActionOwner is false it shows only the status text, without buttons.
    val resolveEnabled = detailActionOwner || needsReview
    val localOnlyDiary = LocalDiaryLocalOnly.current
    // Expansion flags are keyed by comment uuid or by "core-long-i" and are reset when a different
    // entry is opened, because the remember key is the entry uuid.
    val expanded = remember(entry.id.uuid()) { mutableStateMapOf<String, Boolean>() }
    val listState = rememberLazyListState()
    // Holds the id of a comment that was just saved. The composer sets it, and the effect below
    // scrolls to it and then clears it.
    val scrollTarget = remember(entry.id.uuid()) { mutableStateOf<String?>(null) }
    // The effect restarts whenever the comment list or the target changes, so a save that arrives
    // before the refreshed list keeps waiting instead of failing.
    LaunchedEffect(entry.commentItems, scrollTarget.value) {
        val target = scrollTarget.value ?: return@LaunchedEffect
        val commentPosition = entry.commentItems.indexOfFirst { it.id.uuid() == target }
        // The target stays pending until the comment shows up in the list.
        if (commentPosition < 0) return@LaunchedEffect
        // The index must follow the same item order that detailEntryItems and detailRest emit,
        // including the current expansion state of earlier comments.
        val index = commentIndex(entry, longParts, multiParts, resolveEnabled, commentPosition, expanded)
        listState.animateScrollToItem(index)
        // The target is cleared after scrolling, so a later change to the comment list does not
        // scroll the list again.
        scrollTarget.value = null
    }
    val title = displayTitle(entry, english)
    // Notes are always editable, and core entries are editable unless they are copy-group
    // originals. Unlike detailEditable, deleted entries are not excluded here.
    val canEdit = entry.kind == "note" || (entry.core != null && entry.originalOf == null)
    val navTarget = entry.timing
    // This holds the end instant, not a length. It is null when there is no timing, no end, or an
    // end that is not strictly after the start.
    val duration = if (navTarget == null || navTarget.end == null || !navTarget.end.isAfter(navTarget.start)) {
        null
    } else {
        navTarget.end
    }
    // All-day ranges are end-exclusive, so one day is subtracted for display. With first = D and
    // endExclusive = D+1 a single date is shown; with endExclusive = D+3 it shows "D — D+2". Timed
    // entries use DayFormat.detailWhen, and entries without timing keep entry.subtitle.
    val subtitle = navTarget?.allDay?.let { (first, endExclusive) ->
        val last = endExclusive.minusDays(1)
        tr("Весь день · ", "All day · ") + first.toString() + (if (last == first) "" else " — $last")
    } ?: navTarget?.let { DayFormat.detailWhen(it, english) } ?: entry.subtitle
    // Only meals with a real, non-all-day interval get the duration appended. For 12:00–12:45 the
    // label ends with the formatting of 2_700_000 ms.
    val totalLabel = if (entry.layout == TimelineKind.MEAL && navTarget != null && duration != null &&
        navTarget.allDay == null
    ) {
        subtitle + " · " + LegacyFormat.duration(java.time.Duration.between(navTarget.start, duration).toMillis(), english)
    } else {
        subtitle
    }
    // Gates the tappable time in the header: it requires core data, not an original, and not
    // deleted by the source.
    val detailEditable = entry.core != null && entry.originalOf == null && !deletedByThird
    // Any status outside this known set, such as "pending", marks the header as having unsaved
    // local changes.
    val statusUnsettled = entry.status !in setOf(
        "synced", "deleted", "hidden", "threshold", "source-review",
        "correction", "conflict", "retired", "blocked",
    )
    val commentable = commentable(entry)
    // The header hint covers deletion, the hidden, threshold and correction statuses, and
    // conflicts this screen cannot resolve. In that last case resolveEnabled is false, so there is
    // no conflict card and the header carries the status.
    val statusHint = if (deletedByThird) {
        if (english) "The source deleted this event. Your comments are kept." else "Источник удалил событие. Ваши комментарии сохранены."
    } else if (entry.status in setOf("hidden", "threshold", "correction")) {
        statusText(entry.status, english, localOnlyDiary)
    } else if (resolvable && !detailActionOwner) {
        statusText(entry.status, english, localOnlyDiary)
    } else {
        null
    }
    val hasHeaderSummary = hasEntryHeaderSummary(entry, legacyText)
    val menuOpen = remember { mutableStateOf(false) }
    // Holds the last menu action error as a raw code or message. It is kept per entry, and
    // actionError turns it into text below the top bar.
    val authorConflict = remember(entry.id.uuid()) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        EntrySheetTopBar {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Spacer(Modifier.weight(1f))
            // This toggle reads status "hidden", while the menu and the quick actions flip
            // entry.userHidden. Both report through onVisibility with the requested new state.
            if (hideable(entry)) {
                val hidden = entry.status == "hidden"
                TextButton(onClick = { onVisibility(entry, !hidden) }) {
                    Text(if (english) (if (hidden) "Show" else "Hide") else (if (hidden) "Показать" else "Скрыть"))
                }
            }
            Box {
                IconButton(onClick = { menuOpen.value = true }, Modifier.testTag("detail-menu"), content = ComposableSingletonsEntryDetailUi.`lambda-3`)
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    entryMenuContent(entry, scope, graph, onChanged, entry.userHidden, onVisibility, menuOpen, authorConflict)
                }
            }
            // The edit button follows canEdit, so it can appear for a deleted core entry even
            // though its time is not tappable.
            if (canEdit) {
                IconButton(onClick = onEdit, Modifier.testTag("detail-edit")) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                }
            }
        }

        authorConflict.value?.let {
            Text(actionError(it, english), Modifier.padding(horizontal = 16.dp).testTag("detail-action-error"), color = MaterialTheme.colorScheme.error)
        }
        // fill = false and the 640 dp cap let the list shrink to its content inside a sheet. When
        // the composer is present it pads for the navigation bar itself, so the list adds
        // navBottom only when there is no composer.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(max = 640.dp).testTag("entry-detail"),
            state = listState,
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, if (commentable) 8.dp else 16.dp + navBottom),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            detailEntryItems(
                entry = entry,
                graph = graph,
                parts = longParts,
                multiParts = multiParts,
                leftParts = parts,
                pulse = pulse,
                english = english,
                paint = paint,
                archived = archived,
                deletedByThird = deletedByThird,
                title = title,
                totalLabel = totalLabel,
                timing = navTarget,
                onTime = onTime,
                detailEditable = detailEditable,
                statusUnsettled = statusUnsettled,
                localOnlyDiary = localOnlyDiary,
                expanded = expanded,
                onChanged = onChanged,
                hasHeaderSummary = hasHeaderSummary,
                legacyText = legacyText,
                statusHint = statusHint,
                detailActionOwner = detailActionOwner,
                onOriginals = onOriginals,
                onVisibility = onVisibility,
                resolveEnabled = resolveEnabled,
                onResolve = onResolve,
            )
        }

        // On a successful save the composer hands back the new comment id, which becomes the
        // scroll target.
        if (commentable) {
            CommentComposer(
                graph,
                entry,
                english,
                onComposerFocus,
                { id -> scrollTarget.value = id },
                onChanged,
            )
        }
    }
}

// Lazy list content of the entry detail screen: header card, conflict card,
// the long text or the text parts, then the rest of the detail.
private fun LazyListScope.detailEntryItems(
    entry: DayEntry,
    graph: PreviewGraph,
    parts: Utf8Parts?,
    multiParts: Int,
    leftParts: List<IntRange>,
    pulse: List<PulseMinute>,
    english: Boolean,
    paint: EntryPaint,
    archived: Boolean,
    deletedByThird: Boolean,
    title: String,
    totalLabel: String,
    timing: EntryTiming?,
    onTime: () -> Unit,
    detailEditable: Boolean,
    statusUnsettled: Boolean,
    localOnlyDiary: Boolean,
    expanded: SnapshotStateMap<String, Boolean>,
    onChanged: () -> Unit,
    hasHeaderSummary: Boolean,
    legacyText: String?,
    statusHint: String?,
    detailActionOwner: Boolean,
    onOriginals: ((DayEntry) -> Unit)?,
    onVisibility: (DayEntry, Boolean) -> Unit,
    resolveEnabled: Boolean,
    onResolve: (Boolean) -> Unit,
) {
    // These local names are aliases of the parameters. conflict is resolveEnabled, which decides
    // whether the conflict item exists.
    val conflict = resolveEnabled
    val partCount = multiParts
    val ranges = leftParts
    val localOnly = localOnlyDiary
    val conflictActions = detailActionOwner
    // The header card is the first item in the list. commentIndex starts counting at 1 to account
    // for it.
    item(key = "header-card") {
        // Optional parts are passed as null rather than empty: onTimeClick when the time can't be
        // edited, returnToFeed and body when they don't apply.
        EntryHeaderCard(
            paint = paint,
            isPlan = archived,
            isDeleted = deletedByThird,
            title = title,
            icon = { tint -> EntryIcon(entry, Modifier.size(20.dp), tint) },
            timeText = totalLabel,
            timeCorrected = timing?.corrected == true,
            onTimeClick = if (detailEditable && timing != null) onTime else null,
            english = english,
            pendingLocal = statusUnsettled,
            localOnly = localOnly,
            originalNote = if (entry.originalOf != null) tr(
                "Оригинал группы копий: название, время и «Удалить из ленты» меняются в общей карточке; комментарий остаётся у этого оригинала.",
                "Original of a copy group: title, time and «Remove from the feed» are changed on the shared card; a comment stays with this original."
            ) else null,
            statusNote = statusHint,
            statusNoteIsError = deletedByThird,
            // The text is built for any non-null status, including "pending", but only shown for
            // the others.
            visibilityNote = entry.visibilityStatus?.takeIf { it != "pending" }?.let {
                visibilityStatusText(it, english, localOnly)
            },
            visibilityNoteIsError = entry.visibilityStatus in setOf("conflict", "retired"),
            textPendingNote = if (entry.textPending) tr(
                "Оригинал ещё загружается: текст появится после проверки файла.",
                "The original is still downloading: the text appears once the file is verified."
            ) else null,
            // Exists only for a user-hidden entry that hideable() accepts, and passes false.
            returnToFeed = if (entry.userHidden && hideable(entry)) {
                { onVisibility(entry, false) }
            } else null,
            body = if (hasHeaderSummary) {
                { EntryCardSummary(entry, paint, english, legacyText) }
            } else null,
        )
    }
    // This is one extra lazy item, counted by commentIndex through the same resolveEnabled flag.
    if (conflict) {
        item(key = "conflict") {
            val status = statusText(entry.status, english, localOnly)
            // Actions are only attached when this screen owns the conflict. Core originals in
            // conflict get AuthorActions, and the others get the two resolve buttons.
            val actions: (@Composable ColumnScope.() -> Unit)? = if (conflictActions) {
                {
                    if (authorActionsShown(entry)) {
                        AuthorActions(graph, entry, onChanged)
                    } else {
                        // Keep mine resolves with true, keep server with false.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = { onResolve(true) },
                                modifier = Modifier
                                    .heightIn(min = 44.dp)
                                    .testTag("author-keep-mine"),
                                shape = RoundedCornerShape(22.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.surface,
                                    contentColor = MaterialTheme.colorScheme.onSurface,
                                ),
                            ) {
                                Text(if (english) "Keep mine" else "Сохранить мою")
                            }
                            OutlinedButton(
                                onClick = { onResolve(false) },
                                modifier = Modifier
                                    .heightIn(min = 44.dp)
                                    .testTag("author-keep-server"),
                                shape = RoundedCornerShape(22.dp),
                            ) {
                                Text(if (english) "Keep server" else "Оставить серверную")
                            }
                        }
                    }
                }
            } else {
                null
            }
            EntryConflictCard(status, content = actions)
        }
    }
    // A long text adds one label item plus one item per part, which is count + 1 in commentIndex.
    if (parts != null) {
        // Size label, then one lazy item per part of the long text.
        item {
            // The size is shown in kilobytes of 1024 bytes. For example, a length of 5120 is
            // passed to DayFormat.number as 5.0.
            val text = tr("Полный текст · ", "Full text · ") +
                DayFormat.number(parts.length / 1024.0, english) + tr(" КБ", " KB")
            Text(
                text,
                modifier = Modifier
                    .testTag("long-text")
                    .semantics {
                        // Declares the label as a collection with one row per part and one column,
                        // for accessibility services.
                        collectionInfo = CollectionInfo(parts.count, 1)
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        items(parts.count, key = { "long-$it" }) { i ->
            LongTextPart(parts, i)
        }
    } else if (partCount > 0) {
        // Paragraph ranges of the entry text; empty ranges render nothing.
        items(ranges.size, key = { "part-$it" }) { i ->
            val range = ranges[i]
            // An empty range still takes a lazy item slot but draws nothing, which keeps the item
            // count equal to multiParts.
            if (!range.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Text(
                        entry.text!!.substring(range.first, range.last + 1),
                        modifier = Modifier
                            .padding(16.dp)
                            .testTag("text-part-$i"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
    // The rest of the detail follows the text items: head, core long texts, comment section,
    // comments, author corrections and footer.
    detailRest(graph, entry, english, pulse, expanded, onChanged, onOriginals)
}

// Пункты меню записи: сброс ручного времени, сброс ручного заголовка
// и скрытие/возврат записи в ленту.
@Composable
private fun ColumnScope.entryMenuContent(
    entry: DayEntry,
    scope: CoroutineScope,
    graph: PreviewGraph,
    onChanged: () -> Unit,
    showHidden: Boolean,
    onHasChanged: (DayEntry, Boolean) -> Unit,
    menuOpen: MutableState<Boolean>,
    authorConflict: MutableState<String?>,
) {
    // Авторские правки возможны только у записи с core.
    val showActions = entry.core != null
    // Resetting the time is offered only for core entries whose time was corrected. The change
    // clears the time override.
    if (showActions && entry.timing?.corrected == true) {
        DropdownMenuItem(
            text = { Text(tr("Сбросить время", "Reset the time")) },
            onClick = {
                menuOpen.value = false
                entryMenuMutate(
                    scope,
                    graph,
                    entry,
                    onChanged,
                    showHidden,
                    authorConflict,
                ) { it.value.copy(time = null) }
            },
            modifier = Modifier.testTag("author-reset-time"),
        )
    }
    // The source title is the title the source provided. Reset is offered only when the current
    // title is not the default and differs from it.
    val overridden = entry.core?.facts?.sourceTitle
    if (showActions && !entry.titleDefault && overridden != null && overridden != entry.title) {
        // Ручной заголовок отличается от заголовка источника.
        DropdownMenuItem(
            text = { Text(tr("Сбросить заголовок", "Reset the title")) },
            onClick = {
                menuOpen.value = false
                entryMenuMutate(
                    scope,
                    graph,
                    entry,
                    onChanged,
                    showHidden,
                    authorConflict,
                ) { it.value.copy(titleSource = true, title = null) }
            },
            modifier = Modifier.testTag("author-reset-title"),
        )
    }
    // This item is shown for every entry, with or without core, and flips userHidden through the
    // visibility callback. Each item closes the menu before acting.
    DropdownMenuItem(
        text = {
            Text(if (entry.userHidden) {
                tr("Вернуть в ленту", "Return to the feed")
            } else {
                tr("Удалить из ленты", "Remove from the feed")
            })
        },
        onClick = {
            menuOpen.value = false
            onHasChanged(entry, !entry.userHidden)
        },
        leadingIcon = {
            Icon(
                if (entry.userHidden) Icons.Outlined.RestoreFromTrash
                else Icons.Outlined.DeleteOutline,
                null, tint = MaterialTheme.colorScheme.error,
            )
        },
        modifier = Modifier.testTag("menu-visibility"),
    )
}

// Индекс строки комментария в LazyColumn карточки: ряды над комментариями,
// длинные тексты записи и развёрнутые длинные тексты предыдущих комментариев.
private fun commentIndex(
    entry: DayEntry,
    paraVer: Utf8Parts?,
    paraItems: Int,
    hasConflicts: Boolean,
    index: Int,
    expanded: Map<String, Boolean>,
): Int {
    // Counts the items above the target comment: header, optional conflict card, text items, head,
    // core long cards, comment section header, then each earlier comment card plus the parts of
    // any expanded long comment. With no conflict, no parts and no core texts, comment 0 gets 1 +
    // 0 + 0 + 1 + 0 + 1 = 3.
    var i = 1
    i += if (hasConflicts) 1 else 0
    // With a long text this adds its label and parts. Without one it adds multiParts, and the
    // trailing + 1 is the EntryDetailHead item from detailRest.
    i += (paraVer?.let { it.count + 1 } ?: paraItems) + 1
    // Each core long text is a single item, because its parts live in the card's own nested list.
    i += entry.core?.long?.size ?: 0
    // Accounts for the comments header or the closed-comments note, which take one item either
    // way.
    i++
    for (c in entry.commentItems.take(index)) {
        i++
        val long = c.long
        // A long comment adds one item per part only while it is expanded, matching the items
        // detailRest emits for it.
        if (long != null && expanded[uuid(c.id)] == true) i += Utf8Parts(long.file, long.bytes).count
    }
    return i
}

// Авторские действия показываются у оригинала с core в статусе
// «conflict» или «retired».
fun authorActionsShown(e: DayEntry): Boolean =
    e.core != null && e.originalOf == null &&
        e.status in setOf("conflict", "retired")

// Поле комментария к записи; черновик, визит, версия и ошибка
// переживают пересоздание экрана.
@Composable
private fun CommentComposer(
    graph: PreviewGraph,
    entry: DayEntry,
    english: Boolean,
    onFocus: () -> Unit,
    onSaved: (String) -> Unit,
    onChanged: () -> Unit,
) {
    // All saveable state is keyed by the entry uuid, so each entry keeps its own draft, visit id,
    // version and error.
    val uuid = uuid(entry.id)
    val draftState = rememberSaveable(uuid, "comment-draft") { mutableStateOf("") }
    var draft by draftState
    // Ключ визита: по нему находится исход сохранения этого поля.
    val visitId = rememberSaveable(uuid, "comment-visit") { UUID.randomUUID().toString() }
    // The version grows by one on every edit. The value captured at send time is compared with the
    // returned outcome to decide whether the draft may be cleared.
    val versionState = rememberSaveable(uuid, "comment-version") { mutableStateOf(0L) }
    var draftVersion by versionState
    val errorState = rememberSaveable(uuid, "comment-error") { mutableStateOf<String?>(null) }
    var staleError by errorState
    // Running saves are tracked per entry uuid, so a save that is still in progress disables
    // sending for this entry.
    val sending = uuid in CommentSaves.running
    // Outcomes are looked up by visit id, so only the composer that started the save consumes its
    // result.
    val outcome = CommentSaves.outcomes[visitId]
    // Исход пришёл: при успехе гасим черновик, если он не менялся после
    // отправки; при ошибке показываем её, черновик остаётся.
    LaunchedEffect(outcome) {
        val now = outcome ?: return@LaunchedEffect
        // Removing the outcome first makes sure each result is handled once, even if the effect
        // would run again.
        CommentSaves.outcomes.remove(visitId)
        if (now.error != null) {
            staleError = actionError(now.error, english) +
                if (english) " · the draft is kept" else " · черновик сохранён"
        } else {
            // If the user kept typing after sending, the version has moved on and the newer draft
            // is kept. For example, a save started at version 5 does not clear a draft now at
            // version 6.
            if (draftVersion == now.version) draft = ""
            staleError = null
            // A returned comment id lets EntryDetail scroll to the new comment.
            now.id?.let { onSaved(it) }
            onChanged()
        }
    }
    Surface(
        color = MaterialTheme.colorScheme.background,
        modifier = Modifier.fillMaxWidth(),
    ) {
        CommentComposerContent(
            errorState = errorState,
            onFocused = onFocus,
            textState = draftState,
            revisionState = versionState,
            saving = sending,
            english = english,
            saveScope = uuid,
            saveKey = visitId,
            graph = graph,
            entry = entry,
        )
    }
}

/** Comment input row with an optional error line above it and a send button. */
@Composable
private fun CommentComposerContent(
    errorState: MutableState<String?>,
    onFocused: () -> Unit,
    textState: MutableState<String>,
    revisionState: MutableState<Long>,
    saving: Boolean,
    english: Boolean,
    saveScope: String,
    saveKey: String,
    graph: PreviewGraph,
    entry: DayEntry,
) {
    // Navigation-bar and IME padding keep the input above the system bar and the keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        errorState.value?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(bottom = 4.dp).testTag("comment-error"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each change stores the text and bumps the revision, which is what lets a late
            // success leave a newer draft alone.
            OutlinedTextField(
                value = textState.value,
                onValueChange = {
                    textState.value = it
                    revisionState.value = revisionState.value + 1L
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { if (it.isFocused) onFocused() }
                    .testTag("comment-input"),
                label = {
                    Text(
                        if (english) "Add a comment"
                        else "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                    )
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 5,
                shape = RoundedCornerShape(24.dp),
                colors = detailFieldColors(),
            )
            // The send button clears the old error and captures the body and revision at tap time.
            // It hands CommentSaves the entry scope, the visit key, a callback that calls
            // graph.enqueue and the block that stores the comment through graph.authors.
            FilledIconButton(
                onClick = {
                    errorState.value = null
                    val body = textState.value
                    CommentSaves.start(saveScope, saveKey, revisionState.value, { graph.enqueue() }) {
                        graph.authors.comment(entry.id, body)
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("comment-send")
                    .semantics {
                        contentDescription = if (english) "Save comment"
                        else "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439"
                    },
                enabled = textState.value.isNotBlank() && !saving,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
            }
        }
    }
}

/** Card for one long core text, tagged in tests by its index. */
@Composable
private fun CoreLongCard(
    graph: PreviewGraph,
    text: CoreLongText,
    index: Int,
    english: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The context is taken here and passed down to the file loader.
    val context = LocalContext.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .testTag("core-long-$index"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        coreLongCardContent(text, english, expanded, onToggle, graph, index, context)
    }
}

@Composable
private fun coreLongCardContent(
    text: CoreLongText,
    english: Boolean,
    expanded: Boolean,
    onExpand: () -> Unit,
    graph: PreviewGraph,
    index: Int,
    context: Context,
) {
    // Shows the label, the size in KB, a toggle and, only while expanded, the paged text.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        Text(
            (if (english) "Full text · " else "Полный текст · ") +
                DayFormat.number(text.bytes / 1024.0, english) +
                if (english) " KB" else " КБ",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        TextButton(
            onClick = onExpand,
            modifier = Modifier.heightIn(min = 44.dp).testTag("core-long-expand-$index"),
        ) {
            Text(tr(if (expanded) "Свернуть" else "Показать полностью", if (expanded) "Collapse" else "Show in full"))
        }
        if (expanded) {
            // The load is started only while the card is expanded. Collapsing removes this state,
            // so expanding again loads the file again.
            val file by produceState<LongText?>(null, text) {
                value = coreLongCardFileLoader(text, graph, context)
            }
            val longText = file
            if (longText == null) {
                // The placeholder stays while the file is loading and also when the loader returns
                // null.
                Text("…")
            } else {
                val parts = remember(longText) { Utf8Parts(longText.file, longText.bytes) }
                // The fixed height gives the nested list bounded constraints inside the outer
                // LazyColumn. Parts scroll within the card instead of adding items to the outer
                // list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp)
                        .testTag("core-long-parts-$index"),
                ) {
                    items(parts.count, key = { "core-long-$index-part-$it" }) {
                        LongTextPart(parts, it, "core-long-$index-part-$it")
                    }
                }
            }
        }
    }
}

@Composable
private fun LongTextPart(parts: Utf8Parts, index: Int, tag: String = "long-part-$index") {
    // Loads one part at a time, off the main thread.
    val fragment by produceState<String?>(initialValue = null, parts, index) {
        value = withContext(Dispatchers.IO) { longTextPartLoader(parts, index) }
    }
    // The placeholder is shown until the part is read and also when the reader returns null.
    Text(fragment ?: "…", modifier = Modifier.fillMaxWidth().testTag(tag), style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun CommentCard(
    comment: EntryComment,
    index: Int,
    zone: String,
    english: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // Обычный комментарий (без long) считаем длинным, если в нём больше 120 символов
    // или больше двух переводов строки.
    val isLong = comment.long == null && (
        comment.text.length > 120 ||
        comment.text.count { it == '\n' } > 2)
    Surface(
        modifier = Modifier
            .padding(bottom = 12.dp)
            .testTag("comment-${index}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = comment.text,
                modifier = Modifier.testTag("comment-text-${index}"),
                maxLines = if (expanded || !isLong) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    LegacyFormat.dateTime(comment.at, ZoneId.of(zone)),
                    modifier = Modifier.testTag("comment-time-${index}"),
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = TimeFont),
                )
                // Any non-synced comment shows its status through statusText. "pending" is drawn
                // in the primary colour and every other status in the error colour.
                if (comment.status != "synced") {
                    Text(
                        statusText(comment.status, english, LocalDiaryLocalOnly.current),
                        modifier = Modifier.testTag("comment-status-${index}"),
                        color = if (comment.status == "pending") MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            if (comment.long != null) {
                val kb = DayFormat.number(comment.long!!.bytes / 1024.0, english)
                Text(
                    (if (english) "Long comment · " else "Длинный комментарий · ") +
                        "$kb ${if (english) "KB" else "КБ"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The toggle appears for plain comments judged long and for comments that carry a long
            // text.
            if (isLong || comment.long != null) {
                TextButton(
                    onClick = onToggle,
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("comment-expand-${index}"),
                ) {
                    Text(
                        tr(
                            if (expanded) "Свернуть" else "Показать полностью",
                            if (expanded) "Collapse" else "Show in full",
                        ),
                    )
                }
            }
        }
    }
}

/** Entry detail body: header, long texts, comments with their UTF-8-byte-paged long text, author corrections. */
private fun LazyListScope.detailRest(
    g: PreviewGraph,
    e: DayEntry,
    english: Boolean,
    pulse: List<PulseMinute>,
    expanded: SnapshotStateMap<String, Boolean>,
    onChanged: () -> Unit,
    onOriginals: ((DayEntry) -> Unit)?,
) {
    // This head item has no key. commentIndex counts it as the + 1 after the text items.
    item { EntryDetailHead(e, g, pulse, english, onOriginals, onChanged) }
    e.core?.long?.forEachIndexed { i, text ->
        val key = "core-long-$i"
        // The item key doubles as the expansion key in the shared map, so LongTextBlock reads and
        // flips the same "core-long-i" entry.
        item(key = key) { LongTextBlock(g, text, i, english, expanded, key) }
    }
    // Comment times use the entry's zone, or the device zone when the entry has no timing.
    val zone = e.timing?.zone ?: ZoneId.systemDefault().id
    // Either branch adds exactly one item, the comment section header or the closed note, which
    // commentIndex relies on.
    if (commentable(e)) {
        item {
            Column(
                Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (english) "Comments" else "Комментарии",
                    Modifier.padding(horizontal = 4.dp).testTag("comments-header"),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (e.commentItems.isEmpty()) {
                    Text(
                        if (english) "None yet." else "Пока нет.",
                        Modifier.padding(horizontal = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    } else {
        item { CommentsClosedNote() }
    }
    e.commentItems.forEachIndexed { i, comment ->
        val id = uuid(comment.id)
        // The toggle treats a missing flag as collapsed. The first tap sets it to true and the
        // next sets it to false.
        item(key = "comment-$id") { CommentCard(comment, i, zone, english, expanded[id] == true) { expanded[id] = expanded[id] != true } }
        val text = comment.long
        // Expanded comment long text is paged by UTF-8 bytes, one lazy item per part.
        if (text != null && expanded[id] == true) {
            val parts = Utf8Parts(text.file, text.bytes)
            items(parts.count, key = { "comment-$id-part-$it" }) { part -> LongTextPart(parts, part, "comment-$id-part-$part") }
        }
    }
    // The heading appears only when there are author corrections; with none, the items call below
    // emits nothing.
    if (e.comments.isNotEmpty()) {
        item {
            Text(
                if (english) "Author corrections" else "Авторские правки",
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
    items(e.comments.size, key = { "author-line-$it" }) { i ->
        Surface(
            Modifier.padding(vertical = 5.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Text(e.comments[i], Modifier.padding(12.dp))
        }
    }
    item { DetailFooter() }
}

/**
 * Long-press dialog for a row. Both actions dismiss the dialog before opening the entry or
 * flipping userHidden through onVisibility.
 */
@Composable
fun EntryQuickActions(entry: DayEntry, onDismiss: () -> Unit, onOpen: () -> Unit, onVisibility: (DayEntry, Boolean) -> Unit) {
    val english = app.ralrevel.preview.english()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, content = ComposableSingletonsEntryDetailUi.`lambda-10`) },
        title = { Text(displayTitle(entry, english), maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(
                    { onDismiss(); onOpen() },
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("quick-open"),
                    content = ComposableSingletonsEntryDetailUi.`lambda-12`,
                )
                TextButton(
                    { onDismiss(); onVisibility(entry, !entry.userHidden) },
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("quick-visibility"),
                ) {
                    Text(if (entry.userHidden) tr("Вернуть в ленту", "Return to the feed") else tr("Удалить из ленты", "Remove from the feed"))
                }
            }
        },
    )
}

/** A readable label for the app that wrote an entry; null means the user's own entry. */
fun sourceLabel(pkg: String?, english: Boolean): String = when (pkg) {
    "com.huami.watch.hmwatchmanager" -> "Zepp"
    "com.google.android.apps.fitness" -> "Google Fit"
    null -> if (english) "Your entry" else "Ваша запись"
    else -> pkg
}

/** "N records", with the Russian plural form chosen by N. */
@Composable
private fun EntryDetailHead(
    e: DayEntry,
    g: PreviewGraph,
    pulse: List<PulseMinute>,
    english: Boolean,
    onOriginals: ((DayEntry) -> Unit)?,
    onChanged: () -> Unit,
) {
    // The end counts only when it is strictly after the start. The workout state starts as null
    // and is produced through workoutExtras, restarting when the entry or that end changes; the
    // meal body is passed in as a slot.
    val t = e.timing
    val end = t?.end?.takeIf { it > t.start }
    val workout by produceState<WorkoutExtras?>(null, e, end) { workoutExtras(e, t, end, g) }
    EntryDetailBody(e, pulse, english, onOriginals, workout) { MealBody(g, e, english, onChanged) }
}

/**
 * The expansion flag lives in the shared map under the key detailRest gives the item. A missing
 * flag counts as collapsed, and a tap flips it.
 */
@Composable
private fun LongTextBlock(
    g: PreviewGraph,
    text: CoreLongText,
    index: Int,
    english: Boolean,
    expanded: SnapshotStateMap<String, Boolean>,
    key: String,
) = CoreLongCard(g, text, index, english, expanded[key] == true) { expanded[key] = expanded[key] != true }

@Composable
private fun CommentsClosedNote() = Text(
    tr("Комментарии к этой записи закрыты.", "Comments are closed for this entry."),
    Modifier.padding(horizontal = 4.dp).testTag("comments-closed"),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
)

@Composable
private fun LazyItemScope.DetailFooter() = ComposableSingletonsEntryDetailUi.`lambda-9`(this)

/**
 * The core long file is resolved on the IO dispatcher. A null result leaves the card showing its
 * placeholder.
 */
private suspend fun coreLongCardFileLoader(text: CoreLongText, graph: PreviewGraph, context: Context): LongText? =
    withContext(Dispatchers.IO) { CoreLongFileLoad(text, graph, context).load() }

/**
 * LongTextPart already calls this inside withContext(Dispatchers.IO), so the read runs off the
 * main thread.
 */
private suspend fun longTextPartLoader(parts: Utf8Parts, index: Int): String? = Utf8PartReader(parts, index).read()

// Applies an author change off the main thread, then queues it; a failure is kept for the menu's
// error line.
private fun entryMenuMutate(
    scope: CoroutineScope,
    graph: PreviewGraph,
    entry: DayEntry,
    onChanged: () -> Unit,
    showHidden: Boolean,
    authorConflict: MutableState<String?>,
    change: (AuthorEditor) -> AuthorValue,
) {
    // The change runs on the IO dispatcher. On success it clears the menu error, queues the work
    // with graph.enqueue and calls onChanged. Cancellation is rethrown so that leaving the screen
    // is not shown as an error, and other failures store the message, or the exception class name
    // when there is none.
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { EntryMenuMutate(graph, entry, change).mutate() } }
            .onSuccess { authorConflict.value = null; graph.enqueue(); onChanged() }
            .onFailure { if (it is CancellationException) throw it; authorConflict.value = it.message ?: it.javaClass.simpleName }
    }
}
