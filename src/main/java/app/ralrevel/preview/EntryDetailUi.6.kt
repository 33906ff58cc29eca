package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Lazy list content of the entry detail screen: header card, conflict card,
// the long text or the text parts, then the rest of the detail.
private fun LazyListScope.entryDetailContent(
    conflict: Boolean,
    parts: Utf8Parts?,
    partCount: Int,
    ranges: List<IntRange>,
    graph: PreviewGraph,
    entry: DayEntry,
    english: Boolean,
    related: List<DayEntry>,
    expanded: SnapshotStateMap<String, Boolean>,
    onChanged: () -> Unit,
    onOpen: (String) -> Unit,
    paint: EntryPaint,
    compact: Boolean,
    wrapText: Boolean,
    title: String,
    subtitle: String,
    timing: EntryTiming,
    hasTiming: Boolean,
    onEdit: () -> Unit,
    canEdit: Boolean,
    localOnly: Boolean,
    note: String,
    onSave: (String, Boolean) -> Unit,
    pinned: Boolean,
    footer: String,
    conflictActions: Boolean,
    onResolve: (Boolean) -> Unit,
) {
    item(key = "header-card") {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            color = paint.kindColor.copy(alpha = 0.18f),
            contentColor = MaterialTheme.colorScheme.onSurface,
            border = BorderStroke(width = 1.5.dp, color = paint.kindColor),
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 18.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Compact mode stacks the title above the actions instead of sharing one row. Both
                // layouts use the same test tag, so tests find the header either way.
                if (compact) {
                    Column(
                        modifier = Modifier.testTag("detail-header-title").fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        headerTitle(title, wrapText)
                        HeaderActions(entry, localOnly, pinned, note, onEdit, canEdit, onSave)
                    }
                } else {
                    Row(
                        modifier = Modifier.testTag("detail-header-title").fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        headerTitle(title, wrapText)
                        HeaderActions(entry, localOnly, pinned, note, onEdit, canEdit, onSave)
                    }
                }
                Text(
                    text = subtitle,
                    modifier = Modifier.testTag("text-day-source"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (hasTiming) {
                    // TalkBack reads the whole summary as one element.
                    val timingA11y = timingAccessibilityLabel(timing, english)
                    Text(
                        text = timingSummary(timing, english),
                        modifier = Modifier
                            .testTag("text-timing-summary")
                            .then(if (timingA11y != null) {
                                Modifier.semantics { contentDescription = timingA11y }
                            } else {
                                Modifier
                            }),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
    if (conflict) {
        item(key = "conflict") {
            val status = statusText(entry.status, english, localOnly)
            // With conflictActions off, the card shows the status alone with no buttons.
            val actions: (@Composable ColumnScope.() -> Unit)? = if (conflictActions) {
                {
                    // When author actions apply they replace the keep mine / keep server pair, so
                    // only one set of buttons is shown.
                    if (authorActionsShown(entry)) {
                        AuthorActions(graph, entry, onChanged)
                    } else {
                        // Keep mine resolves with true, keep server with false.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The 44 dp minimum height keeps the button a comfortable touch target
                            // even with short labels.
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
            EntryConflictCard(status, actions = actions)
        }
    }
    // Split parts win over ranges. When parts is present, ranges and partCount are ignored.
    if (parts != null) {
        // Size label, then one lazy item per part of the long text.
        item {
            // The size shown is parts.length divided by 1024.0, so 3072 shows as 3 KB.
            val text = tr("Полный текст · ", "Full text · ") +
                DayFormat.number(parts.length / 1024.0, english) + tr(" КБ", " KB")
            Text(
                text,
                modifier = Modifier
                    .testTag("long-text")
                    .semantics {
                        // One column with parts.count rows, so accessibility services can announce
                        // how many parts follow.
                        collectionInfo = CollectionInfo(parts.count, 1)
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The "long-" and "part-" prefixes keep item keys distinct from each other and from
        // "header-card" and "conflict". Lazy list keys must be unique within one list.
        items(parts.count, key = { "long-$it" }) { i ->
            LongTextPart(parts, i)
        }
    } else if (partCount > 0) {
        // Paragraph ranges of the entry text; empty ranges render nothing.
        items(ranges.size, key = { "part-$it" }) { i ->
            val range = ranges[i]
            // An empty range still takes a lazy slot and key but draws no card. Without this check
            // it would draw an empty bordered card.
            if (!range.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // IntRange is inclusive but substring's end is exclusive, so 4..9 becomes
                    // substring(4, 10), six characters. The text is asserted non-null whenever
                    // partCount is above zero.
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
    // The rest of the detail always follows, whichever text branch ran and whether or not a
    // conflict card was shown.
    detailRest(graph, entry, english, related, expanded, onChanged, onOpen)
}
