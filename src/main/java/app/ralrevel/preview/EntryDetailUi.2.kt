package app.ralrevel.preview

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
    // Without a long-press handler the row is a plain click target. With one, the long press also
    // gets a spoken action label in the current language.
    val rowInteraction = Modifier.let { base ->
        if (onLongPress == null) base.clickable(onClick = onOpen) else base.combinedClickable(
            onLongClickLabel = if (english) "Entry actions" else "Действия с записью",
            onLongClick = onLongPress,
            onClick = onOpen,
        )
    }
    // Padding comes last, so the surface, click area and semantics all cover the padded edge. The
    // "row-" tag lets UI tests find a row by its entry id.
    Column(
        Modifier
            .fillMaxWidth()
            .entrySurface(paint, 14.dp)
            .then(rowInteraction)
            .semantics {
                // Screen readers get this one description for the row, built from the entry.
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
            // Deleted entries stay in the list but are struck through.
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
            // The value text is only added when mainValue returns something, so the title takes
            // the freed width.
            mainValue(e, english)?.let { value ->
                Text(
                    value,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                    color = paint.accent,
                )
            }
        }
        // The extra line only appears for meal entries, and only when extraLine returns one.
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
            // The comment icon and count are left out when there are no comments.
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
        // A status from this list is always shown, even in local-only mode. Any other status is
        // shown only when it is neither "synced" nor "deleted" and the diary is not local-only. So
        // "synced" and "deleted" never get a status line.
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
