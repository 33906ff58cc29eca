package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId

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
    // Test tags carry index, so each card's index must be unique within the list.
    Surface(
        modifier = Modifier
            .padding(bottom = 12.dp)
            .testTag("comment-${index}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Text is cut to three lines only for a plain long comment that is collapsed; a
            // comment with long set is never cut here, because isLong is false for it.
            Text(
                text = comment.text,
                modifier = Modifier.testTag("comment-text-${index}"),
                maxLines = if (expanded || !isLong) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // ZoneId.of throws if zone is not a valid zone ID.
                Text(
                    LegacyFormat.dateTime(comment.at, ZoneId.of(zone)),
                    modifier = Modifier.testTag("comment-time-${index}"),
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = TimeFont),
                )
                // A synced comment shows no status; pending uses the primary color and any other
                // status uses the error color.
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
                // Dividing by 1024.0 keeps the fraction, so 1536 bytes shows as 1.5 KB rather than
                // 1.
                val kb = DayFormat.number(comment.long!!.bytes / 1024.0, english)
                Text(
                    (if (english) "Long comment · " else "Длинный комментарий · ") +
                        "$kb ${if (english) "KB" else "КБ"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Both plain long comments and those with long get the toggle; the caller owns
            // expanded and flips it in onToggle.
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
