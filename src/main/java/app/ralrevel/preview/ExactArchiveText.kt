/*
 * Shows long text in full-screen dialogs without building one huge Text: the string is cut into
 * index ranges by archiveParts, and each range becomes its own lazily composed row. archivePreview
 * reuses the same cutting to return only the first piece. ExactTextDialog works on a string
 * already in memory, while ExactFileDialog asks a Utf8Parts object for its count and reads each
 * part by index only when that row is composed. Both dialogs put the same header row with a close
 * button and optional metadata above the list.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Each range ends after 1024 chars or just after the 24th newline, whichever comes first, so a
 * part of 30 short lines stops at its 24th line break. The ranges follow one another with no gaps
 * and cover the whole text.
 */
internal fun archiveParts(text: String): List<IntRange> = buildList {
    var start = 0
    while (start < text.length) {
        var end = minOf(start + 1024, text.length)
        var newlines = 0
        for (index in start until end) {
            // The prefix increment counts every newline, and the loop breaks as soon as the count
            // reaches 24, with end placed after that newline so it stays in this part.
            if (text[index] == '\n' && ++newlines == 24) {
                end = index + 1
                break
            }
        }
        // A cut between a high and a low surrogate would split one code point across two rows, so
        // the part grows by one char, which makes 1025 chars the longest possible part.
        if (end < text.length && text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end++
        add(start until end)
        start = end
    }
    // Empty input still yields one empty range, so callers can safely call first() and the list
    // always has one row.
    if (isEmpty()) add(IntRange.EMPTY)
}

/**
 * Only the first 1025 chars are scanned, which is enough for the longest possible first part. For
 * a 5000-char text with no newlines the cut is at 1024, plus one if index 1023 starts a surrogate
 * pair whose low half sits at 1024. Empty text gives an empty string.
 */
internal fun archivePreview(text: String): String =
    archiveParts(text.take(1025)).first().takeUnless { it.isEmpty() }
        ?.let { text.substring(it.first, it.last + 1) }.orEmpty()

@Composable
fun ExactTextDialog(
    title: String,
    text: String?,
    metadata: String = "",
    loading: Boolean = false,
    onDismiss: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    val value = text.orEmpty()
    // A null text is treated as empty, and the parts are recomputed only when the string changes,
    // not on every recomposition.
    val parts = remember(value) { archiveParts(value) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars(MaterialTheme.colorScheme.surface)
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }
                if (metadata.isNotEmpty()) {
                    Text(metadata, style = MaterialTheme.typography.labelSmall)
                }
                extra()
                if (loading) {
                    Text("Чтение…")
                } else {
                    // A null text shows a notice above the list, which then holds the single empty
                    // part that archiveParts returns.
                    if (text == null) {
                        Text("Текст не задан")
                    }
                    LazyColumn(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .testTag("exact-body")
                            .semantics { collectionInfo = CollectionInfo(parts.size, 1) },
                    ) {
                        // IntRange.EMPTY has first 1 and last 0, which would be out of bounds for
                        // an empty string, so an empty range is shown as an empty string directly.
                        itemsIndexed(parts) { index, range ->
                            Text(
                                if (range.isEmpty()) "" else value.substring(range.first, range.last + 1),
                                Modifier.testTag("exact-part-$index"),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ExactFileDialog(
    title: String,
    original: LongText,
    metadata: String = "",
    onDismiss: () -> Unit,
) {
    // The part reader is rebuilt only when a different LongText is passed in.
    val parts = remember(original) {
        Utf8Parts(original.file, original.bytes)
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PageSystemBars(MaterialTheme.colorScheme.surface)
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = onDismiss) { Text("Закрыть") }
                }
                if (metadata.isNotEmpty()) {
                    Text(metadata, style = MaterialTheme.typography.labelSmall)
                }
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("exact-body")
                        .semantics {
                            collectionInfo = CollectionInfo(parts.count, 1)
                        },
                ) {
                    // Rows are keyed by their index, so a row keeps its remembered text for as
                    // long as it stays composed.
                    items(parts.count, key = { it }) { index ->
                        // A part that cannot be read is shown as a placeholder instead of failing the list.
                        val part = remember(parts, index) {
                            // Each part is read while its row is being composed. The result is
                            // cached per parts object and index, and any exception becomes null.
                            runCatching { parts.read(index) }.getOrNull()
                        }
                        Text(
                            part ?: "Часть оригинала недоступна",
                            Modifier.testTag("exact-part-$index"),
                        )
                    }
                }
            }
        }
    }
}
