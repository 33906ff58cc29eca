/*
 * Renders one story-source card from a JSON summary: a caption chosen by whether the card's index
 * is in the selected set, the title, a day and kind line, a text preview, and a set of action
 * buttons. Each button hands the summary or its target id to an open helper, along with one of
 * three MutableState holders owned by the caller, so the card keeps no state of its own.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
@Suppress("LongMethod")
private fun RenderStorySourcesItemContent(
    selected: Set<Int>,
    index: Int,
    summary: JSONObject,
    dayHuman: String,
    kindHuman: String,
    fullState: MutableState<String>,
    targetState: MutableState<String>,
    dayState: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Membership of index in selected picks the caption; with selected = {2}, card 2 gets the
        // first caption and card 3 gets the second.
        val infoText = if (index in selected)
            "Основание этого слайда"
        else
            "Источник периода"
        Text(
            text = infoText,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )

        // getString throws JSONException when the key is absent, so every summary must carry both
        // "title" and "text".
        Text(
            text = archivePreview(summary.getString("title")),
            style = MaterialTheme.typography.titleMedium,
        )
        // Blank parts are dropped so no stray separator appears; dayHuman "" with kindHuman "Note"
        // shows just "Note", and two blank parts give empty text.
        val metaText = listOf(dayHuman, kindHuman)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        Text(
            text = metaText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = archivePreview(summary.getString("text")),
            style = MaterialTheme.typography.bodyMedium,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both story buttons write through fullState, so the full story and the day story
            // share one state holder.
            TextButton(onClick = { openFullStory(summary, fullState) }) {
                Text("Показать полную историю")
            }

            TextButton(onClick = { openDayStory(summary, fullState) }) {
                Text("История дня")
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The source button appears only when the "target" lookup is non-null, and its test
            // tag embeds that id so tests can find each card's button.
            nullable(summary, "target")?.let { targetId ->
                TextButton(
                    onClick = { openTargetSource(targetId, targetState) },
                    modifier = Modifier.testTag("story-open-source-$targetId"),
                ) {
                    Text("Открыть исходный пункт")
                }
            }
            // The day button is shown only when the summary has a non-null "day".
            if (nullable(summary, "day") != null) {
                TextButton(onClick = { openDaySource(summary, dayState) }) {
                    Text("Открыть день ${dayButtonLabel(summary)}")
                }
            }
        }
    }
}
