package app.ralrevel.preview

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/** Comment input row with an optional error line above it and a send button. */
@Composable
private fun CommentComposerContent(
    errorState: MutableState<String?>,
    onFocused: () -> Unit,
    textState: MutableState<String>,
    revisionState: MutableState<Long>,
    saving: Boolean,
    english: Boolean,
    saveScope: String,
    saveKey: String,
    graph: PreviewGraph,
    entry: DayEntry,
) {
    // System-bar and keyboard insets keep the input row visible above the navigation bar and
    // on-screen keyboard.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The error line takes space only while an error is set; a null value removes it.
        errorState.value?.let { error ->
            Text(
                error,
                modifier = Modifier.padding(bottom = 4.dp).testTag("comment-error"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every accepted edit raises the revision by one, so the counter tracks how many
            // changes the text has had, not its content.
            OutlinedTextField(
                value = textState.value,
                onValueChange = {
                    textState.value = it
                    revisionState.value = revisionState.value + 1L
                },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { if (it.isFocused) onFocused() }
                    .testTag("comment-input"),
                label = {
                    Text(
                        if (english) "Add a comment"
                        else "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439",
                    )
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                maxLines = 5,
                shape = RoundedCornerShape(24.dp),
                colors = detailFieldColors(),
            )
            // Tapping clears any earlier error first. The button stays disabled while text is
            // blank (whitespace only counts as blank) or a save is running.
            FilledIconButton(
                onClick = {
                    errorState.value = null
                    val body = textState.value
                    CommentSaves.start(saveScope, saveKey, revisionState.value, { graph.enqueue() }) {
                        graph.authors.comment(entry.id, body)
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("comment-send")
                    .semantics {
                        contentDescription = if (english) "Save comment"
                        else "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0439"
                    },
                enabled = textState.value.isNotBlank() && !saving,
            ) {
                // Null description avoids a duplicate announcement; the button's own semantics
                // already describe the action.
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
            }
        }
    }
}

/** Card for one long core text, tagged in tests by its index. */
@Composable
private fun CoreLongCard(
    graph: PreviewGraph,
    text: CoreLongText,
    index: Int,
    english: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // LocalContext can only be read during composition, so it is taken here and passed down to the
    // non-composable card content.
    val context = LocalContext.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .testTag("core-long-$index"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        coreLongCardContent(text, english, onToggle, index, expanded, graph, context)
    }
}
