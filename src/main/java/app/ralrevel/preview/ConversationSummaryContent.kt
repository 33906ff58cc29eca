/*
 * Draws one chat message summary as a Compose column: an optional day-review label, the preview
 * text, a reply jump, a note about a missing reply parent, answer feedback controls, and a bottom
 * row with a whole-message button and the clock. The class keeps no state of its own. It reads and
 * writes three MutableState holders owned by the caller: `selected` receives a message id when a
 * button is pressed, `feedback` is looked up by this summary's id, and `longPressed` is compared
 * with the id and reset when the feedback menu closes.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/**
 * Because `selected`, `feedback` and `longPressed` are shared holders, writes made here show up in
 * every other reader of the same state.
 */
internal class ConversationSummaryContent(
    private val summary: MessageSummary,
    private val en: Boolean,
    private val compactChat: Boolean,
    private val answer: Boolean,
    private val graph: PreviewGraph,
    private val selected: MutableState<String?>,
    private val feedback: MutableState<Map<String, FeedbackLocal>>,
    private val longPressed: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // True only for the one summary whose id matches the long-pressed id, and it is passed on
        // as `menuRequested`.
        val isLongPressed = longPressed.value == summary.id
        val replyTarget = summary.replyTo
        val localFeedback = feedback.value[summary.id]
        Column(
            modifier = Modifier.padding(14.dp, 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (summary.purpose == "DAY_REVIEW") {
                // If `day` does not parse as an ISO date such as 2024-03-05, `runCatching` catches
                // the failure and the raw day text is shown instead.
                val dayText = runCatching { HumanDates.shortDate(LocalDate.parse(summary.day), en) }
                    .getOrDefault(summary.day)
                Text(
                    "${messagePurpose(summary.purpose, en)} · $dayText",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A null preview falls back to a localized placeholder, so the body line is always
            // drawn.
            Text(
                summary.preview ?: if (en) "No text" else "Текст не задан",
                style = MaterialTheme.typography.bodyLarge,
            )
            // The reply jump is hidden in compact chat. Clicking it stores the parent's id in
            // `selected`, and keying `remember` on `replyTarget` rebuilds the lambda when the
            // target changes.
            if (!compactChat && replyTarget != null) {
                TextButton(
                    onClick = remember(selected, replyTarget) { { selected.value = replyTarget } },
                    modifier = Modifier.heightIn(min = 28.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    content = replyLabel(compactChat, en),
                )
            }
            if (summary.hasUnresolvedReply) {
                Text(
                    if (en) "The original reply link is kept; the parent is missing" else "Исходная reply-ссылка сохранена; родитель отсутствует",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Feedback controls appear in exactly one place: inline here when local feedback
            // exists for this id, or in compact form beside the clock when it does not.
            if (answer && localFeedback != null) {
                AnswerFeedbackActions(
                    g = graph,
                    message = summary.id,
                    state = localFeedback,
                    menuRequested = isLongPressed,
                    onMenuClosed = remember(summary) { { longPressed.value = null } },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, a compact chat with a non-truncated summary shows only the clock.
                // Otherwise the button appears, and the weighted spacer pushes the clock to the
                // far end.
                if (summary.truncated || !compactChat) {
                    TextButton(
                        onClick = remember(selected, summary) { SelectMessageAction(summary, selected) },
                        modifier = Modifier.heightIn(min = 28.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                        content = { Text(if (en) "Whole message" else "Всё сообщение", style = MaterialTheme.typography.labelSmall) },
                    )
                    Spacer(Modifier.weight(1f))
                }
                val clock = HumanDates.chatClock(summary.millis)
                Text(
                    clock,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontFamily = timeFont),
                )
                // Same feedback action with no local state, drawn small after a 2.dp gap.
                if (answer && localFeedback == null) {
                    Spacer(Modifier.width(2.dp))
                    AnswerFeedbackActions(
                        g = graph,
                        message = summary.id,
                        state = null,
                        menuRequested = isLongPressed,
                        onMenuClosed = remember(summary) { { longPressed.value = null } },
                        compact = true
                    )
                }
            }
        }
    }
}
