/*
 * Renders one conversation row for a lazy list: an optional centered date chip, then a message
 * bubble aligned and shaped by its author. The constructor holds the message lists, time zone,
 * viewport settings and the shared mutable states, and invoke draws the row for one item index.
 * Taps and long presses on the bubble write the message id into the shared selected and
 * longPressed states. MessageBubble receives those same states plus feedback, so it works on the
 * same values the click handlers write.
 */
package app.ralrevel.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId

/**
 * The selected, longPressed and feedback states belong to the caller and are shared with every
 * row, so a write from one row is visible to all rows that read them.
 */
class ConversationItemContent(
    private val items: List<MessageSummary>,
    private val zone: ZoneId,
    private val rows: List<MessageSummary>,
    private val viewportSpec: ChatViewportSpec,
    private val en: Boolean,
    private val composerDay: LocalDate?,
    private val selected: MutableState<String?>,
    private val longPressed: MutableState<String?>,
    private val graph: PreviewGraph,
    private val feedback: MutableState<Map<String, FeedbackLocal>>,
) {
    /**
     * Reads the message at idx from items, but looks up the previous row's day in rows, so the two
     * lists must share indexing for the separator to line up.
     */
    @Composable
    fun invoke(scope: LazyItemScope, idx: Int) {
                    val m = items[idx]
                    // Converts epoch millis to a calendar date in the given zone, so one instant
                    // can fall on different days in different zones.
                    val day = java.time.Instant.ofEpochMilli(m.millis).atZone(zone).toLocalDate()
                    // At idx 0, getOrNull returns null, so the first row's day never equals
                    // previousDay and gets a separator.
                    val previousDay = rows.getOrNull(idx - 1)?.let { java.time.Instant.ofEpochMilli(it.millis).atZone(zone).toLocalDate() }

                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Day separator whenever the day differs from the previous row.
                        if (day != previousDay && !viewportSpec.compactChrome) {
                            // The separator is suppressed entirely when compactChrome is set, even
                            // across a day change.
                            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
                                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)) {
                                    // dateChipContent returns a composable that is invoked
                                    // immediately inside the translucent chip surface.
                                    dateChipContent(message = m, en = en)()
                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().testTag("conversation-message-${m.id}"),
                            horizontalArrangement = if (m.author == "USER") Arrangement.End else Arrangement.Start,
                        ) {
                            val isAssistant = m.author == "ASSISTANT"
                            // Corners run topStart, topEnd, bottomEnd, bottomStart, so user
                            // bubbles get the 6dp tail at bottom end and all others at bottom
                            // start.
                            val shape = if (m.author == "USER") RoundedCornerShape(18.dp, 18.dp, 6.dp, 18.dp) else RoundedCornerShape(18.dp, 18.dp, 18.dp, 6.dp)
                            val containerColor = if (m.author == "USER") MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                            // Tap selection is enabled only when composerDay is non-null.
                            val answerInteractive = composerDay != null
                            val answerBorder = if (isAssistant) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null
                            // Width is 94% of the row, capped at 560dp. For example, a 400dp row
                            // gives 376dp, while an 800dp row would give 752dp and is capped at
                            // 560dp.
                            val answerModifier = Modifier
                                .widthIn(max = 560.dp)
                                .fillMaxWidth(0.94f)
                                .then(
                                    if (isAssistant) {
                                        // Assistant bubbles always record a long press, but a tap
                                        // sets selected only when answerInteractive is true.
                                        Modifier
                                            .combinedClickable(
                                                onClick = { if (answerInteractive) selected.value = m.id },
                                                onLongClick = { longPressed.value = m.id },
                                            )
                                            .testTag("conversation-answer-${m.id}")
                                    } else if (answerInteractive) {
                                        // Non-assistant bubbles get tap selection only when
                                        // interactive, and their long press does nothing.
                                        Modifier.combinedClickable(
                                            onClick = { selected.value = m.id },
                                            onLongClick = {},
                                        )
                                    } else {
                                        Modifier
                                    },
                                )
                            Surface(
                                shape = shape,
                                color = containerColor,
                                border = answerBorder,
                                modifier = answerModifier,
                            ) {
                                // The bubble content gets the same shared states, so it reads the
                                // values the click handlers above write.
                                MessageBubble(
                                    m = m,
                                    en = en,
                                    answerInteractive = answerInteractive,
                                    isAssistant = isAssistant,
                                    graph = graph,
                                    selected = selected,
                                    feedback = feedback,
                                    longPressed = longPressed,
                                )
                            }
                        }
                    }
    }
}
