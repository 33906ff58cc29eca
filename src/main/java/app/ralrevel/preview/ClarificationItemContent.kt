/*
 * Draws one clarification from a list as a card in a lazy list, using the index it is called with.
 * The card shows a title with the judgment label, an optional explanation, a note for carried
 * entries, a status line and, when allowed, an edit button. The en flag picks English or Russian
 * text. Every test tag includes sid.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Keeps the list and shared callbacks so each call needs only an index. Every row gets the same
 * sid, so all cards carry the same test tags.
 */
private class ClarificationItemContent(
    private val items:             List<Clarification>,
    private val sid:               String?,
    private val en:                Boolean,
    private val onExact:           (Pair<String, String>) -> Unit,
    private val clarifiable:       Boolean,
    private val onEdit:            (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, item: Int) {
        // item must be a valid index into items, or this throws.
        val clarification = items[item]
        Card(
            modifier = Modifier.fillMaxWidth().testTag("story-author-clarification-$sid"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface),
        ) {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(if (en) "Your clarification · ${judgmentLabel(clarification.judgment, en)}" else "Ваше уточнение · ${judgmentLabel(clarification.judgment, en)}", style = MaterialTheme.typography.titleMedium)
                // The explanation is skipped when the text is empty. For example, text "" leaves
                // only the title, the status line and any carried note.
                if (clarification.text.isNotEmpty()) StoryValue(if (en) "Explanation" else "Пояснение", clarification.text, "story-author-clarification-text-$sid", onExact)
                if (clarification.carried) {
                    Text(if (en) "Carried from the previous version" else "Перенесено из прежней версии", style = MaterialTheme.typography.labelSmall)
                }
                Text(clarificationStatus(clarification, en), Modifier.testTag("story-author-clarification-status-$sid"), style = MaterialTheme.typography.labelMedium)
                // When clarifiable is true, sid must not be null, because the click handler
                // asserts it before passing it to onEdit.
                if (clarifiable) {
                    TextButton(
                        onClick = { onEdit(sid!!) },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("story-clarify-edit-$sid"),
                    ) {
                        // The label reads "choose a version" when needsChoice is set and "edit"
                        // otherwise. Both labels trigger the same onEdit call.
                        Text(if (clarification.needsChoice) (if (en) "Choose a version" else "Выбрать версию") else (if (en) "Edit" else "Изменить"))
                    }
                }
            }
        }
    }

}
