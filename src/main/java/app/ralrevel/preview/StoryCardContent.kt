/*
 * Renders one story card's body as a padded column inside a ColumnScope. A top row holds the
 * localized period and, when several versions exist, a version tag; below it come the range text,
 * a created-and-status line and, for unusual statuses, an archive note. The en flag picks English
 * or Russian strings throughout. The status text comes from StoryPreparationView.cardLabel, fed
 * with whether StoryPosition reports this story id as viewed.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One story card body: period + version tag, the human range, created time and
 * the delivery status.
 */
private class StoryCardContent(
    private val rangeText: String,
    private val en: Boolean,
    private val createdText: String,
    private val header: StoryHeader,
    private val graph: PreviewGraph,
    private val hasMultiple: Boolean,
    private val isLatest: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(storyPeriod(header.period, en), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                // The tag shows only when several versions exist, so a lone story has no version
                // label.
                if (hasMultiple) {
                    // isLatest ⇒ the newest story; otherwise an earlier one.
                    val tag = when {
                        isLatest -> if (en) "Latest version" else "Актуальная версия"
                        en -> "Earlier version"
                        else -> "Прежняя версия"
                    }
                    // The latest version uses the primary color, matching the period label, while
                    // earlier versions are muted.
                    val color = if (isLatest) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    Text(tag, color = color, style = MaterialTheme.typography.labelSmall)
                }
            }
            Text(rangeText, style = MaterialTheme.typography.titleMedium)
            // A new StoryPosition is built from the graph's context on each composition to look up
            // the viewed flag.
            val statusLine = StoryPreparationView.cardLabel(
                header.status,
                StoryPosition(graph.context).viewed(header.id),
                en,
            )
            Text(
                "${if (en) "Created " else "Создана "}$createdText · $statusLine",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only statuses that are neither readable nor a preparation state get this note, with
            // the raw status string appended.
            if (header.status != "readable" && !StoryPreparationView.isPreparation(header.status)) {
                Text("${if (en) "Archived document · " else "Архивный документ · "}${header.status}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
