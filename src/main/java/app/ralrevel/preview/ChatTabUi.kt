/*
 * Renders the chat tab: a header whose layout is chosen from the available height, keyboard
 * visibility and font scale, above a ConversationContent that fills the rest of the height.
 * BoxWithConstraints supplies maxHeight to computeChatViewportSpec, and the resulting spec picks
 * one of three header rows and is also handed to ConversationContent as chatViewport. Every header
 * variant toggles the all-days filter through onAllDaysChange(!allDays) and opens memory through
 * onMemory. The screen keeps no state of its own: day, allDays and the optional draft all come
 * from the caller.
 */
package app.ralrevel.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun ChatTab(
    g: PreviewGraph,
    day: LocalDate,
    allDays: Boolean,
    onAllDaysChange: (Boolean) -> Unit,
    imeVisible: Boolean,
    onMemory: () -> Unit,
    modifier: Modifier,
    // Optional external draft state; when null, ConversationContent handles the draft itself.
    externalDraft: String? = null,
    onExternalDraftChange: ((String) -> Unit)? = null,
) {
    // Computed once per composition and passed to each label helper, so the header and filter text
    // always use the same language choice.
    val english = english()
    // Only fontScale is read from the configuration. A larger font scale can push the spec toward
    // a tighter header even when the height is unchanged.
    val configuration = LocalConfiguration.current
    // The header layout depends on the available height, IME visibility and font scale.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // maxHeight is the height this composable was given, not the screen height, so the spec
        // follows the container. It is recomputed whenever the constraints, imeVisible or the font
        // scale change.
        val spec = computeChatViewportSpec(maxHeight.value, imeVisible, configuration.fontScale)
        // day.toString() gives the ISO-8601 form of the LocalDate. The actionLabel is reused as
        // button text in the two short layouts and as the accessibility click label in the full
        // layout.
        val filter = buildChatFilterLabels(day.toString(), allDays, english)
        Column(Modifier.fillMaxSize()) {
        // The branches are checked in order, so compactChrome wins if both flags are set. Only one
        // branch is composed at a time, which keeps the shared test tags unique on screen.
        when {
            // This is the tightest layout, with 2dp vertical padding and a single line holding a
            // combined header, the filter and the memory button.
            spec.compactChrome -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) together with single-line ellipsis lets the header absorb any
                // shortage of width, so the filter button and memory button keep their full size.
                val compactHeader = HumanDates.chatCompactHeader(day, allDays, english)
                Text(
                    text = compactHeader,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("chat-compact-header"),
                )
                // A TextButton with zero vertical content padding and a 32dp minimum height keeps
                // this row as short as the layout allows.
                TextButton(
                    onClick = { onAllDaysChange(!allDays) },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    modifier = Modifier
                        .heightIn(min = 32.dp)
                        .testTag("chat-day-filter"),
                ) {
                    Text(
                        filter.actionLabel,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                }
                // This memory button is 36dp, compared with 40dp and 44dp in the roomier layouts.
                // The tag "chat-memory" is the same in all three so tests can find the button
                // whatever the layout.
                IconButton(
                    onClick = onMemory,
                    modifier = Modifier
                        .size(36.dp)
                        .testTag("chat-memory"),
                    content = ChatTabUiLabels.`lambda$-128486241`,
                )
            }
            // This layout is used when the spec reports a short viewport without the keyboard. It
            // shows the title and subtitle on two lines, with an outlined filter button beside
            // them.
            spec.shortNoImeChrome -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column all the width left after the fixed-size
                // buttons.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = tr("Помощник", "Assistant"),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 1,
                    )
                    // Unlike the full layout, the subtitle here is limited to one line with an
                    // ellipsis so the header height stays fixed.
                    val daySubtitle = HumanDates.chatDaySubtitle(day, allDays, english)
                    Text(
                        text = daySubtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("chat-subtitle"),
                    )
                }
                // The OutlinedButton uses a 34dp minimum height and a 16dp corner radius. It
                // carries the same "chat-day-filter" tag as the other variants.
                OutlinedButton(
                    onClick = { onAllDaysChange(!allDays) },
                    shape = RoundedCornerShape(16.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    modifier = Modifier
                        .heightIn(min = 34.dp)
                        .testTag("chat-day-filter"),
                ) {
                    Text(
                        filter.actionLabel,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                }
                IconButton(
                    onClick = onMemory,
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("chat-memory"),
                    content = ChatTabUiLabels.`lambda$699184136`,
                )
            }
            else -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the default layout there is no separate filter button. The subtitle row
                // itself acts as the toggle.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = tr("Помощник", "Assistant"),
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontSize = 24.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // The modifier order matters: clip comes before clickable, so the press
                    // indication is drawn inside the 8dp rounded shape. Role.Button and
                    // onClickLabel make the row announce itself as a button that performs
                    // filter.actionLabel.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(
                                onClickLabel = filter.actionLabel,
                                role = Role.Button,
                                onClick = { onAllDaysChange(!allDays) },
                            )
                            .testTag("chat-day-filter"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This subtitle has no maxLines limit, so it may wrap in this roomier
                        // layout.
                        val daySubtitle = HumanDates.chatDaySubtitle(
                            day,
                            allDays,
                            english,
                        )
                        Text(
                            text = daySubtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.testTag("chat-subtitle"),
                        )
                        // The icon is decorative (its contentDescription is null) because the
                        // clickable row already provides the accessible label and role.
                        Icon(
                            Icons.Outlined.ExpandMore,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                IconButton(
                    onClick = onMemory,
                    modifier = Modifier
                        .size(44.dp)
                        .testTag("chat-memory"),
                    content = ChatTabUiLabels.`lambda$-1703995352`,
                )
            }
        }
        // weight(1f) gives the conversation all the Column height left under whichever header was
        // composed. It receives the same spec as the header, and allDays together with
        // onAllDaysChange so its filter state matches the header's. The external draft value and
        // its callback are passed through unchanged.
        ConversationContent(
            graph = g,
            date = day.toString(),
            floatingMic = null,
            modifier = Modifier
                .weight(1f)
                .testTag("chat-tab"),
            animateMessages = false,
            selectedDate = day,
            allDays = allDays,
            onAllDaysChange = onAllDaysChange,
            chatViewport = spec,
            externalDraftText = externalDraft,
            onExternalDraftChange = onExternalDraftChange,
        )
        }
    }
}
