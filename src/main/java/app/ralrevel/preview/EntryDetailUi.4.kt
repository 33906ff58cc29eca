package app.ralrevel.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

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
    val parts = remember(entry.text, entry.longText) {
        if (entry.longText == null) archiveParts(entry.text.orEmpty()) else emptyList()
    }
    val longParts = remember(entry.longText) {
        entry.longText?.let { Utf8Parts(it.file, it.bytes) }
    }
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The plain-text path is taken only for a note with exactly one non-empty part from inline
    // text. It is not used when the text is pending or comes from a file.
    val legacyLazy = entry.layout == TimelineKind.NOTE && longParts == null && !entry.textPending && !entry.textFromFile &&
        parts.size == 1 && !parts.single().isEmpty()
    // Part ranges are inclusive, so a range of 0..4 becomes substring(0, 5), which is five
    // characters.
    val legacyText = if (legacyLazy) entry.text!!.substring(parts.single().first, parts.single().last + 1) else null
    // Body parts are only counted when at least one of them has text.
    val multiParts = if (
        longParts != null ||
        entry.textPending ||
        entry.layout == TimelineKind.MEAL ||
        entry.kind == "calendar" ||
        legacyText != null
    ) 0 else if (parts.any { !it.isEmpty() }) parts.size else 0
    val archived = entry.kind == "calendar"
    val deletedByThird = entry.status == "deleted"
    val resolvable = entry.status in setOf("conflict", "retired")
    val needsReview = entry.status == "source-review"
    val detailActionOwner = resolvable && (authorActionsShown(entry) || entry.core == null)
    val resolveEnabled = detailActionOwner || needsReview
    val localOnlyDiary = LocalDiaryLocalOnly.current
    // Keyed on the entry id, so expanded sections and a pending scroll target reset when another
    // entry is shown.
    val expanded = remember(entry.id.uuid()) { mutableStateMapOf<String, Boolean>() }
    val listState = rememberLazyListState()
    // Set by the composer's callback with the new comment's id.
    val scrollTarget = remember(entry.id.uuid()) { mutableStateOf<String?>(null) }
    // Keyed on the comment list as well as the target, so a target whose comment hasn't arrived
    // yet is retried each time the list changes. The target is cleared only after a successful
    // scroll.
    LaunchedEffect(entry.commentItems, scrollTarget.value) {
        val target = scrollTarget.value ?: return@LaunchedEffect
        val commentPosition = entry.commentItems.indexOfFirst { it.id.uuid() == target }
        // The target stays pending until the comment shows up in the list.
        if (commentPosition < 0) return@LaunchedEffect
        // The index must follow the same item layout that detailEntryItems builds, so it takes the
        // same parts, multiParts, resolveEnabled and expanded inputs.
        val index = commentIndex(entry, longParts, multiParts, resolveEnabled, commentPosition, expanded)
        listState.animateScrollToItem(index)
        scrollTarget.value = null
    }
    val title = displayTitle(entry, english)
    val canEdit = entry.kind == "note" || (entry.core != null && entry.originalOf == null)
    val navTarget = entry.timing
    // Holds the end instant only when it is strictly after the start. A zero or negative span
    // shows no length.
    val duration = if (navTarget == null || navTarget.end == null || !navTarget.end.isAfter(navTarget.start)) {
        null
    } else {
        navTarget.end
    }
    val subtitle = navTarget?.allDay?.let { (first, endExclusive) ->
        val last = endExclusive.minusDays(1)
        tr("Весь день · ", "All day · ") + first.toString() + (if (last == first) "" else " — $last")
    } ?: navTarget?.let { DayFormat.detailWhen(it, english) } ?: entry.subtitle
    // The length is appended only for timed meals. All-day entries keep the plain subtitle.
    val totalLabel = if (entry.layout == TimelineKind.MEAL && navTarget != null && duration != null &&
        navTarget.allDay == null
    ) {
        subtitle + " · " + LegacyFormat.duration(java.time.Duration.between(navTarget.start, duration).toMillis(), english)
    } else {
        subtitle
    }
    val detailEditable = entry.core != null && entry.originalOf == null && !deletedByThird
    // Any status outside this set counts as unsettled, including one this screen doesn't know.
    val statusUnsettled = entry.status !in setOf(
        "synced", "deleted", "hidden", "threshold", "source-review",
        "correction", "conflict", "retired", "blocked",
    )
    val commentable = commentable(entry)
    // A deletion by the source takes precedence over any other status hint.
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

    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        EntrySheetTopBar {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Spacer(Modifier.weight(1f))
            if (hideable(entry)) {
                val hidden = entry.status == "hidden"
                TextButton(onClick = { onVisibility(entry, !hidden) }) {
                    Text(if (english) (if (hidden) "Show" else "Hide") else (if (hidden) "Показать" else "Скрыть"))
                }
            }
            if (canEdit) {
                IconButton(onClick = onEdit) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                }
            }
        }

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
