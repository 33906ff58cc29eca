/*
 * Provides the Compose building blocks for a full-screen entry editing page. EntryPage puts caller
 * content inside an edge-to-edge dialog, under a header row with a back button, an optional kind
 * icon and a one-line title. DateTimeButtons shows a labelled pair of date and time buttons that
 * both call one pick callback, plus an optional clear button. The header and EntryHeading both
 * turn an editor kind into a paint key through styleKeyForEditorKind, so their icons get the same
 * accent tint. A busy flag from the caller blocks every way of leaving the page.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * While busy is true, neither the back button nor a dialog dismissal calls onBack. Content runs in
 * a ColumnScope, so callers can use Column modifiers such as weight on their children.
 */
@Composable
internal fun EntryPage(
    title: String,
    kind: String?,
    busy: Boolean,
    onBack: () -> Unit,
    tag: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width.
    // decorFitsSystemWindows = false leaves the window insets unhandled by the platform, so the
    // safeDrawingPadding and imePadding below must apply them.
    Dialog(
        onDismissRequest = { if (!busy) onBack() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        PageSystemBars()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The dialog draws edge to edge, so safeDrawingPadding keeps the header and body clear
            // of the system bars and cutouts.
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .padding(start = 4.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button is disabled while busy, matching the guard on onDismissRequest.
                    // The test tag is fixed, so every page exposes the same tag.
                    IconButton(
                        onClick = onBack,
                        enabled = !busy,
                        modifier = Modifier.size(48.dp).testTag("entry-page-back")
                    ) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = tr("Назад", "Back"))
                    }
                    // With a kind, the icon's tint comes from its paint key; for example, "run"
                    // maps to "activity:running" and "weight" maps to "kind:WEIGHT". Without a
                    // kind, an 8dp spacer keeps the title off the back button.
                    if (kind != null) {
                        CategoryKindIcon(
                            kind = kind,
                            modifier = Modifier.padding(end = 10.dp, start = 8.dp).size(24.dp),
                            tint = entryPaint(styleKeyForEditorKind(kind)).accent
                        )
                    } else {
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // weight(1f) gives the title only the width left after the icons, so a long
                    // title is cut to one line with an ellipsis.
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // weight(1f) makes the body fill the height under the header. imePadding sits
                // before verticalScroll so the scroll viewport shrinks above the keyboard. The
                // inner padding comes after the scroll, so it scrolls with the content. The test
                // tag is added only when tag is non-null.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 24.dp)
                        .let { modifier ->
                            if (tag == null) modifier else modifier.testTag(tag)
                        },
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = content
                )
            }
        }
    }
}

@Composable
internal fun FieldIcon(field: EntryField) {
    // contentDescription is null, so accessibility services treat the icon as decorative.
    Icon(field.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
}

/**
 * Both buttons call the same onPick, so the caller decides what to pick. enabled affects only
 * these two buttons and not the clear button.
 */
@Composable
internal fun DateTimeButtons(
    label: String,
    date: String?,
    clock: String?,
    enabled: Boolean = true,
    tag: String? = null,
    onClear: (() -> Unit)? = null,
    onPick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // The clear button appears only when a callback exists and date is non-null; a time
            // with no date gets no clear button.
            if (onClear != null && date != null) {
                IconButton(onClick = onClear) {
                    // The label is appended to the text, so each clear button's description names
                    // its own field.
                    Icon(Icons.Outlined.Close, contentDescription = tr("Убрать ", "Clear ") + label, modifier = Modifier.size(20.dp))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The 1.35 to 1 weights give the date button about 57% of the row (1.35 / 2.35). One
            // tag yields two test tags; for example, tag "start" gives "date-start" and
            // "time-start".
            OutlinedButton(
                onClick = onPick,
                enabled = enabled,
                modifier = Modifier
                    .weight(1.35f)
                    .let { modifier -> if (tag == null) modifier else modifier.testTag("date-$tag") },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
            ) {
                FieldIcon(EntryField.DATE)
                Spacer(modifier = Modifier.width(8.dp))
                // A null date shows a prompt instead of a value.
                Text(date ?: tr("Выбрать дату", "Choose date"), maxLines = 1)
            }
            OutlinedButton(
                onClick = onPick,
                enabled = enabled,
                modifier = Modifier
                    .weight(1f)
                    .let { modifier -> if (tag == null) modifier else modifier.testTag("time-$tag") },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 12.dp)
            ) {
                FieldIcon(EntryField.TIME)
                Spacer(modifier = Modifier.width(8.dp))
                // A null clock shows a prompt instead of a value.
                Text(clock ?: tr("Время", "Time"), maxLines = 1)
            }
        }
    }
}

/** Paint key of an editor kind; a run is painted as the running activity. */
internal fun styleKeyForEditorKind(kind: String): String = when (kind) {
    "run" -> "activity:running"
    "HYDRATION", "WEIGHT" -> "kind:$kind"
    else -> "kind:" + kind.uppercase()
}

/** Kind icon in the kind's accent beside the page's heading. */
@Composable
internal fun EntryHeading(kind: String, text: String) {
    // It resolves its tint with the same styleKeyForEditorKind and entryPaint lookup as the
    // EntryPage header, so both show the same accent for a given kind.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CategoryKindIcon(kind = kind, tint = entryPaint(styleKeyForEditorKind(kind)).accent)
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}
